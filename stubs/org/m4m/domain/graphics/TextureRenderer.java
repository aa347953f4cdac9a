// Stands in for Media for Mobile (org.m4m, no registry serves it): only the fill modes that the
// video effects keep; nothing is drawn here (no GPU).
package org.m4m.domain.graphics;

public class TextureRenderer {
    public enum FillMode {
        PreserveAspectCrop
    }
}
