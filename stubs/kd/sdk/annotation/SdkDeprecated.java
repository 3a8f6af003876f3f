// Stand-in for the host platform API (kd.sdk): marks a deprecated SDK method.
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface SdkDeprecated {
}
