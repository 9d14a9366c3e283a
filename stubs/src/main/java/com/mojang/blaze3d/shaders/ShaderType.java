/* Stand-in for Minecraft's blaze3d ShaderType (not the real class): vertex or fragment stage, with its file extension. */
package com.mojang.blaze3d.shaders;

/** A shader stage and the extension of its source file under {@code assets/<ns>/shaders/}. */
public enum ShaderType {
    VERTEX("vsh"),
    FRAGMENT("fsh");

    private final String extension;

    ShaderType(String extension) {
        this.extension = extension;
    }

    /** File extension without the dot: {@code vsh} or {@code fsh}. */
    public String extension() {
        return extension;
    }
}
