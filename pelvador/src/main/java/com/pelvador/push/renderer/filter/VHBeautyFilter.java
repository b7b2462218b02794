package com.pelvador.push.renderer.filter;

import android.opengl.GLES20;

/**
 * 美颜滤镜: smooths skin by mixing each pixel with the mean of its neighbourhood where the two are
 * close (flat areas) and keeping it where they differ (edges). setBeautyLevel sets the strength.
 */
public class VHBeautyFilter extends VHImageFilter {
    public static final int MAX_LEVEL = 5;

    private static final String BEAUTY_FRAGMENT_SHADER = FRAGMENT_HEADER
            + "uniform vec2 uTexelSize;\n"
            + "uniform float uStrength;\n"
            + "void main() {\n"
            + "  vec4 color = texture2D(sTexture, vTextureCoord);\n"
            + "  vec3 sum = color.rgb;\n"
            + "  for (int x = -1; x <= 1; x++) {\n"
            + "    for (int y = -1; y <= 1; y++) {\n"
            + "      if (x != 0 || y != 0) {\n"
            + "        sum += texture2D(sTexture, vTextureCoord + vec2(float(x), float(y)) * uTexelSize * 2.0).rgb;\n"
            + "      }\n"
            + "    }\n"
            + "  }\n"
            + "  vec3 blur = sum / 9.0;\n"
            + "  float weight = uStrength * (1.0 - smoothstep(0.0, 0.15, distance(color.rgb, blur)));\n"
            + "  gl_FragColor = vec4(mix(color.rgb, blur, weight), color.a);\n"
            + "}\n";

    private int texelSizeLocation;
    private int strengthLocation;
    private volatile float strength;

    public VHBeautyFilter() {
        super(BEAUTY_FRAGMENT_SHADER);
        setBeautyLevel(1);
    }

    /**
     * 0 (off) to MAX_LEVEL (strongest); other levels are taken to the nearest end.
     */
    public void setBeautyLevel(int level) {
        strength = Math.max(0, Math.min(MAX_LEVEL, level)) / (float) MAX_LEVEL;
    }

    public float getStrength() {
        return strength;
    }

    @Override
    protected void onInit() {
        texelSizeLocation = GLES20.glGetUniformLocation(program, "uTexelSize");
        strengthLocation = GLES20.glGetUniformLocation(program, "uStrength");
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glUniform2f(texelSizeLocation, outputWidth > 0 ? 1f / outputWidth : 0f, outputHeight > 0 ? 1f / outputHeight : 0f);
        GLES20.glUniform1f(strengthLocation, strength);
    }
}
