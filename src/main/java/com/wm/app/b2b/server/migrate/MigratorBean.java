/*
 * Describes one migrator by its name and class names, and creates the migrator by reflection with
 * a link back to this description.
 */
package com.wm.app.b2b.server.migrate;

/**
 * One migrator of a migration: its name (the key of its input data), its class and the class of
 * the command-line client that gathers its input, if it has one.
 */
public class MigratorBean {

    private final String name;
    private final String className;
    private final String clientClassName;

    public MigratorBean(String name, String className, String clientClassName) {
        this.name = name;
        this.className = className;
        this.clientClassName = clientClassName;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public String getClientClassName() {
        return clientClassName;
    }

    /**
     * Needs a no-argument constructor that reflection can reach. Each call builds a new instance,
     * and a class that is not a MigrationBase fails with ClassCastException.
     */
    public MigrationBase createMigrator() throws ReflectiveOperationException {
        MigrationBase migrator = (MigrationBase) Class.forName(className).getDeclaredConstructor().newInstance();
        migrator.migratorBean = this;
        return migrator;
    }
}
