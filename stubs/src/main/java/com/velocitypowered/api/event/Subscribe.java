// Stand-in for Velocity's API: marks a method that the proxy calls with the events of its parameter's type.
package com.velocitypowered.api.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {
    PostOrder order() default PostOrder.NORMAL;
}
