/*
 * Annotation read at run time by JsonConverter, whose field naming uses its value in place of the
 * Java field name.
 */
package ir.tapsell.json.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a field in the JSON that JsonConverter writes and reads.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonKey {
    String value();
}
