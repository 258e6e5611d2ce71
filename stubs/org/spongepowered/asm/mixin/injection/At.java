// Stand-in for the host (the Mixin library), written from the mod's callers.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Where in the host method a handler runs: "HEAD" or "RETURN". */
@Retention(RetentionPolicy.RUNTIME)
public @interface At {
    String value();
}
