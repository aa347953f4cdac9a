// Stands in for Media for Mobile (org.m4m, no registry serves it): the kind of stream a decoder
// handles.
package org.m4m.domain;

public enum MediaFormatType {
    AUDIO
}
