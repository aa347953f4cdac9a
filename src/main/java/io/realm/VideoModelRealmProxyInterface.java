/*
 * Declares a getter and setter pair for each property of a video record. The properties are: id,
 * bucket, user, key, checksum, local and remote as String; created, modified, updated and bitrate
 * as Long; duration and framerate as Double; and isUpdating, is360, isClip and isMovie as Boolean.
 * Every type is boxed, so any property can hold null. The accessors use the realmGet$ and
 * realmSet$ naming of the io.realm package.
 */
package io.realm;

public interface VideoModelRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public Long realmGet$created();
    public void realmSet$created(Long value);
    public Long realmGet$modified();
    public void realmSet$modified(Long value);
    public Long realmGet$bitrate();
    public void realmSet$bitrate(Long value);
    public String realmGet$bucket();
    public void realmSet$bucket(String value);
    public String realmGet$user();
    public void realmSet$user(String value);
    public String realmGet$key();
    public void realmSet$key(String value);
    public String realmGet$checksum();
    public void realmSet$checksum(String value);
    public Double realmGet$duration();
    public void realmSet$duration(Double value);
    public String realmGet$local();
    public void realmSet$local(String value);
    public String realmGet$remote();
    public void realmSet$remote(String value);
    public Boolean realmGet$isUpdating();
    public void realmSet$isUpdating(Boolean value);
    public Long realmGet$updated();
    public void realmSet$updated(Long value);
    public Double realmGet$framerate();
    public void realmSet$framerate(Double value);
    public Boolean realmGet$is360();
    public void realmSet$is360(Boolean value);
    public Boolean realmGet$isClip();
    public void realmSet$isClip(Boolean value);
    public Boolean realmGet$isMovie();
    public void realmSet$isMovie(Boolean value);
}
