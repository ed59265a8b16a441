/*
 * Draws one ShapeModel mesh with OpenGL ES 2.0 as flat, evenly coloured, alpha-blended triangles
 * and animates it with ValueAnimators. onSurfaceCreated builds the vertex buffer and shader
 * program, and onSurfaceChanged sets the projection and camera. onDrawFrame combines those with
 * modelMatrix and the current alpha. startPulse and startRotation write modelMatrix and alpha,
 * fadeOut lowers alpha, and cancelAnimations ends the animators. The synchronized methods share
 * the instance lock, so modelMatrix is not rewritten while a frame multiplies it.
 */
package com.ralnevio.facesdk.animation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import impl.ShapeModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class ShapeRenderer implements GLSurfaceView.Renderer {
    private final Context context;
    private final float[] modelMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    private ShapeModel shape;
    private int positionHandle;
    private int alphaHandle;
    private int mvpHandle;
    private int colorHandle;
    private int program;
    private FloatBuffer vertexBuffer;
    private float[] color = new float[]{0.92f, 0.92f, 0.92f};
    /**
     * Starts at zero, so nothing is visible until a fade or rotation update raises it.
     */
    private float alpha = 0.0f;
    private ValueAnimator rotateAnimator;
    private ValueAnimator fadeAnimator;

    public ShapeRenderer(Context context) {
        this.context = context;
    }

    private synchronized void applyRotation(final float x, final float y, ValueAnimator anim) {
        // setRotateM takes angle then axis x, y, z, so the axis here is (x, y, 0).
        Matrix.setRotateM(this.modelMatrix, 0, (Float)anim.getAnimatedValue(), x, y, 0);
    }

    private void onFadeUpdate(ValueAnimator anim) {
        this.alpha = (float)anim.getAnimatedValue();
    }

    private void onRotateUpdate(ValueAnimator anim) {
        this.alpha = (float)anim.getAnimatedValue();
    }

    protected final void cancelAnimations() {
        if (this.rotateAnimator != null) {
            // end() rather than cancel() jumps the animator to its final value and fires its end
            // listeners; the rotation animator is ended even when it is not running.
            this.rotateAnimator.end();
        }
        if (this.fadeAnimator != null && this.fadeAnimator.isRunning()) {
            this.fadeAnimator.end();
        }
    }

    protected final void startPulse(float x, float y, boolean reverse) {
        // Either direction covers 20 degrees over 500 ms; reverse tilts from 20 back to 0.
        if (reverse)
            this.rotateAnimator = ValueAnimator.ofFloat(20.0f, 0.0f);
        else
            this.rotateAnimator = ValueAnimator.ofFloat(0.0f, 20.0f);
        this.rotateAnimator.setDuration(500L);
        this.rotateAnimator.addUpdateListener((a) -> applyRotation(x, y, a));
        this.rotateAnimator.start();
    }

    protected final synchronized void startRotation(int angle, float scale, boolean turning) {
        if (this.fadeAnimator != null) {
            // Listeners are removed before cancel(), since cancel() also fires onAnimationEnd and
            // would otherwise run the fade's completion action.
            this.fadeAnimator.removeAllListeners();
            this.fadeAnimator.cancel();
        }

        // The product is treated as degrees. For example, angle 90 and scale 1 give a = PI/2, x
        // = -1 and y = 0, so turning tilts 20 degrees about (-1, 0, 0).
        final double a = angle * scale * Math.PI / 180;
        final float y = (float)Math.cos(a);
        final float x = (float)-Math.sin(a);
        // With turning, the shape is tilted 20 degrees at once; otherwise angle 0 makes setRotateM
        // produce the identity matrix, so the (1, 1, 0) axis has no effect.
        if (turning) {
            Matrix.setRotateM(this.modelMatrix, 0, 20, x, y, 0);
        } else
            Matrix.setRotateM(this.modelMatrix, 0, 0, 1, 1, 0);

        // This 0-to-1 animator drives alpha through onRotateUpdate, fading the shape in over 500
        // ms, while RotationListener receives the axis and the turning flag.
        this.rotateAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);

        this.rotateAnimator.setDuration(500L);

        this.rotateAnimator.addUpdateListener((i) -> onRotateUpdate(i));
        this.rotateAnimator.addListener(new RotationListener(this, x, y, turning));
        this.rotateAnimator.start();
    }

    protected final void fadeOut(Runnable onEnd) {
        // Alpha runs from 1 to 0 in 200 ms; onEnd is handed to CallbackListener.
        this.fadeAnimator = ValueAnimator.ofFloat(1f, 0f);
        this.fadeAnimator.setDuration(200L);

        this.fadeAnimator.addUpdateListener((i) -> onFadeUpdate(i));
        this.fadeAnimator.addListener(new CallbackListener(onEnd));
        this.fadeAnimator.start();
    }

    @Override
    public final synchronized void onDrawFrame(GL10 gl10) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The result is projection times view times model; with column vectors the model rotation
        // acts on vertices first, then the camera, then the frustum.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, mvpMatrix, 0, modelMatrix, 0);
        GLES20.glUseProgram(program);

        // glVertexAttribPointer reads from the buffer's current position, so the buffer is rewound
        // each frame.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        GLES20.glEnableVertexAttribArray(positionHandle);

        GLES20.glUniform3fv(colorHandle, 1, color, 0);
        GLES20.glUniform1f(alphaHandle, alpha);

        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);

        // Three floats make one vertex, matching size 3 above; for example, 36 floats give 12
        // vertices, drawn as 4 triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, shape.vertices.length / 3);

        GLES20.glDisableVertexAttribArray(positionHandle);
    }

    @Override
    public final void onSurfaceChanged(GL10 gl10, int width, int height) {
        GLES20.glViewport(0, 0, width, height);

        // For example, 1080 by 1920 gives 0.5625, so the frustum spans ±0.5625 across and ±1 up
        // and down, between depths 2 and 10.
        float ratio = (float) width / height;
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1, 1, 2, 10);
        // The eye sits at z = 3 looking toward -z, so geometry near the origin is 3 units away,
        // inside the 2-to-10 depth range.
        Matrix.setLookAtM(viewMatrix, 0, 0, 0, 3, 0, 0, -5, 0, 1, 0);
    }

    @Override
    public final void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour is blended by source alpha, while destination alpha is replaced by the source
        // alpha.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ZERO);

        this.shape = new ShapeModel(context);

        // Direct native-order memory is what GLES20 reads vertex data from.
        ByteBuffer bb = ByteBuffer.allocateDirect(shape.vertices.length * Float.BYTES);

        bb.order(ByteOrder.nativeOrder());

        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(shape.vertices);
        vertexBuffer.position(0);

        String vertexShaderCode = "uniform mat4 uMVPMatrix;" + "attribute vec4 vPosition;" + "void main() {" + "  gl_Position = uMVPMatrix * vPosition;" + "}";

        int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(vertexShader, vertexShaderCode);
        GLES20.glCompileShader(vertexShader);

        String fragmentShaderCode =
                        "precision mediump float;" +
                        "uniform vec3 vColor;" +
                        "uniform float u_alpha;" +
                        "void main() {" +
                        "gl_FragColor = vec4(vColor,u_alpha);" +
                        "}";

        int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

        GLES20.glShaderSource(fragmentShader, fragmentShaderCode);
        GLES20.glCompileShader(fragmentShader);

        this.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);

        // These names must match the shader source strings, or the lookups return -1.
        this.positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        this.mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        this.colorHandle = GLES20.glGetUniformLocation(program, "vColor");
        this.alphaHandle = GLES20.glGetUniformLocation(program, "u_alpha");

        GLES20.glEnable(GLES20.GL_BLEND);
    }
}
