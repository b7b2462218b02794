package com.pelvador.push.renderer.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A GL filter over the camera's external (OES) texture that draws its input as it is. Subclasses
 * give another fragment shader and set its uniforms in onDrawArraysPre. All GL calls run on the
 * thread that owns the GL context.
 */
public class VHImageFilter {
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = aPosition;\n"
                    + "  vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
                    + "}\n";

    protected static final String FRAGMENT_HEADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n";

    private static final String FRAGMENT_SHADER = FRAGMENT_HEADER
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final FloatBuffer CUBE_BUFFER = floats(CUBE);

    private final String fragmentShader;
    protected int program;
    private int positionLocation;
    private int textureCoordLocation;
    private int texMatrixLocation;
    private boolean initialized = false;
    protected int outputWidth;
    protected int outputHeight;

    public VHImageFilter() {
        this(FRAGMENT_SHADER);
    }

    protected VHImageFilter(String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }

    public void init() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
        onInit();
        initialized = true;
    }

    /**
     * After the program is linked: look up the subclass's uniforms.
     */
    protected void onInit() {
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Draws the external texture into the current viewport.
     *
     * @param texMatrix the SurfaceTexture's transform
     * @param textureCoords the corners' texture coordinates (see {@link #textureCoords})
     */
    public void draw(int texture, float[] texMatrix, FloatBuffer textureCoords) {
        if (!initialized) {
            init();
        }
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, CUBE_BUFFER);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    /**
     * Before each draw: set the subclass's uniforms.
     */
    protected void onDrawArraysPre() {
    }

    public void destroy() {
        if (initialized) {
            GLES20.glDeleteProgram(program);
            initialized = false;
        }
    }

    public static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * A new external texture for a camera's SurfaceTexture.
     */
    public static int createExternalTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * The texture coordinates of the corners (bottom-left, bottom-right, top-left, top-right) that
     * turn the picture clockwise by degrees, then mirror it left-right and/or upside down.
     */
    public static FloatBuffer textureCoords(int degrees, boolean flipHorizontal, boolean flipVertical) {
        float[] coords = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
        for (int turn = 0; turn < ((degrees / 90) % 4 + 4) % 4; turn++) {
            // a clockwise turn of the picture is a counter-clockwise turn of where each corner
            // samples it: (u, v) -> (1 - v, u)
            for (int i = 0; i < coords.length; i += 2) {
                float u = coords[i];
                coords[i] = 1f - coords[i + 1];
                coords[i + 1] = u;
            }
        }
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) coords[i] = 1f - coords[i];
            if (flipVertical) coords[i + 1] = 1f - coords[i + 1];
        }
        return floats(coords);
    }
}
