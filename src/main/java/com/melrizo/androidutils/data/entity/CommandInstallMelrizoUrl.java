package com.melrizo.androidutils.data.entity;

import java.util.List;

public final class CommandInstallMelrizoUrl {
    private List<String> melrizo;

    public final List<String> getMelrizo() {
        return this.melrizo;
    }

    public final void setMelrizo(List<String> melrizo) {
        this.melrizo = melrizo;
    }

    @Override
    public String toString() {
        // A null list prints as "melrizo: null" rather than throwing.
        return "melrizo: " + this.melrizo;
    }
}
