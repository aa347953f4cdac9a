// Stands in for Media for Mobile (org.m4m, no registry serves it): the rendering context a surface
// hands out (ISurface.getCleanObject).
package org.m4m.domain;

public interface ISurfaceWrapper {
}
