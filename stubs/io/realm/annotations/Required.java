// Stand-in for Realm's @Required (no registry serves a JVM Realm): a field that
// Realm.copyToRealmOrUpdate refuses to store as null.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Required {
}
