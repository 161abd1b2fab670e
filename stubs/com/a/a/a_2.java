/*
 * Stand-in for the file picker library that ScriptsRunner calls by these names (no registry
 * serves it): the picker's properties, the texts of its select and cancel buttons and its hint.
 */
package com.a.a;

public class a_2 {
    String selectText = "Select";
    String cancelText = "Cancel";
    String hint = "";

    public void a(String selectText) {
        this.selectText = selectText;
    }

    public void b(String cancelText) {
        this.cancelText = cancelText;
    }

    public void c(String hint) {
        this.hint = hint;
    }
}
