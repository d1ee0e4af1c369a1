/*
 * Fixed, read-only set of two domain names shared as a static field.
 */
package app.webview;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class AllowedDomains {
    public static final Set domains = SetsKt.setOf(new String[]{"rewards.example", "rewards-alt.example"});
}
