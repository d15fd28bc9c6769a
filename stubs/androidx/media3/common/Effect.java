// Stand-in for Media3, which no reachable registry serves: a video effect.
package androidx.media3.common;

public interface Effect {}
