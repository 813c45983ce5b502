// Stands in for the maker's database component configurator (DCC): what to do to a component.
package com.talrero.dcc.comp;

public enum ActionType
{
    /** Run every version's script of the component. */
    CREATE,
    /** Run the scripts of the versions above the installed one. */
    MIGRATE
}
