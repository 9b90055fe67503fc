/* Stand-in for Minecraft 1.20.1's ResourceLocation, not the real class. */
package net.minecraft.resources;

public class ResourceLocation {
    /** namespace */
    private final String f_135804_;
    /** path */
    private final String f_135805_;

    public ResourceLocation(String namespace, String path) {
        this.f_135804_ = namespace;
        this.f_135805_ = path;
    }

    @Override
    public String toString() {
        return f_135804_ + ":" + f_135805_;
    }
}
