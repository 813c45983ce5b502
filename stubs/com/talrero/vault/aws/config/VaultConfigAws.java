// Stand-in for the maker's AWS Secrets Manager vault client (its connection settings).
package com.talrero.vault.aws.config;

/**
 * Where a server's secrets live in AWS Secrets Manager: the role to assume, the name prefix and
 * schema of its secrets, the server instance and what it may do with them.
 */
public class VaultConfigAws {

    private final String prefix;
    private final String schema;
    private final String instanceId;
    private final String capability;

    private VaultConfigAws(Builder b) {
        prefix = b.prefix;
        schema = b.schema;
        instanceId = b.instanceId;
        capability = b.capability;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getPrefix()     { return prefix;}
    public String getSchema()     { return schema;}
    public String getInstanceId() { return instanceId;}
    public String getCapability() { return capability;}

    public static class Builder {
        private String prefix;
        private String schema;
        private String roleArn;
        private String instanceId;
        private String capability;

        public Builder prefix(String v)     { prefix = v; return this;}
        public Builder schema(String v)     { schema = v; return this;}
        public Builder roleArn(String v)    { roleArn = v; return this;}
        public Builder instanceId(String v) { instanceId = v; return this;}
        public Builder capability(String v) { capability = v; return this;}

        public VaultConfigAws build() {
            if (roleArn == null || instanceId == null) {
                throw new IllegalStateException("roleArn and instanceId are required");
            }
            return new VaultConfigAws(this);
        }
    }
}
