// Stand-in for Media3, which no reachable registry serves: a scaling effect.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class ScaleAndRotateTransformation implements Effect {
    public final float scaleX, scaleY;

    private ScaleAndRotateTransformation(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /**
     * This stub's builder has no rotation; Media3's builder also sets rotation degrees.
     */
    public static final class Builder {
        private float scaleX = 1f, scaleY = 1f;

        public Builder setScale(float x, float y) { scaleX = x; scaleY = y; return this; }
        public ScaleAndRotateTransformation build() { return new ScaleAndRotateTransformation(scaleX, scaleY); }
    }
}
