/*
 * Identifies where a notification's stored response lives by origin and name.
 */
package com.fendaTro.OpenMobile.Ui.notification;

public class ResponseKey {
    private final Origin  source;
    private final String  name;

    public ResponseKey( Origin source, String name)
    {
        this.source = source;
        this.name = name;
    }

    public ResponseKey(String name){
        this.source = Origin.Builtin;
        this.name = name;
    }

    String getKey() {
        // For example, origin Builtin with name "terms" gives "Builtin:terms"; the single-argument
        // constructor always uses Builtin.
        return source.toString() + ":" + name;
    }

    Origin getSource() {
        return source;
    }
}
