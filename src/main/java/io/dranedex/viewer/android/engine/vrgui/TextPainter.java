package io.dranedex.viewer.android.engine.vrgui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.shaders.TexShader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a line of text from a glyph atlas of the charset's characters; other characters draw as
 * the fallback. The atlas texture is built on the first Draw, so on the GL thread. Text units are
 * the caller's: the font size is Size units and y grows downwards, as in the callers' rectangles.
 */
public class TextPainter {
  public enum HAlign { Left, Center, Right }

  public enum VAlign { Top, Center, Bottom }

  private static final int AtlasWidth = 1024, Pad = 2; // Pad: empty pixels around each cell

  private final float FontSize; // in atlas pixels
  private final String Chars; // distinct characters of the atlas, the fallback first
  private int Texture = 0;
  private int AtlasHeight, CellHeight;
  private float LineHeight; // ascent to descent, in pixels
  private float[] Advance;
  private int[] X, Y; // top left of each character's cell in the atlas

  public TextPainter(float fontSize, String charset, char fallback) {
    FontSize = fontSize;
    StringBuilder chars = new StringBuilder().append(fallback);
    for (char c : charset.toCharArray()) if (chars.indexOf(String.valueOf(c)) < 0) chars.append(c);
    Chars = chars.toString();
  }

  public void recycle() {
    if (Texture != 0) GLES20.glDeleteTextures(1, new int[] {Texture}, 0);
    Texture = 0;
  }

  private void build() {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(FontSize);
    paint.setColor(0xFFFFFFFF);
    Paint.FontMetrics metrics = paint.getFontMetrics();
    LineHeight = metrics.descent - metrics.ascent;
    CellHeight = (int) Math.ceil(LineHeight) + 2 * Pad;
    int n = Chars.length(), x = 0, y = 0;
    Advance = new float[n];
    X = new int[n];
    Y = new int[n];
    for (int i = 0; i < n; i++) { // cells fill rows AtlasWidth wide
      Advance[i] = paint.measureText(Chars, i, i + 1);
      int w = (int) Math.ceil(Advance[i]) + 2 * Pad;
      if (x + w > AtlasWidth) {
        x = 0;
        y += CellHeight;
      }
      X[i] = x;
      Y[i] = y;
      x += w;
    }
    AtlasHeight = y + CellHeight;
    Bitmap bitmap = Bitmap.createBitmap(AtlasWidth, AtlasHeight, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    for (int i = 0; i < n; i++)
      canvas.drawText(Chars, i, i + 1, X[i] + Pad, Y[i] + Pad - metrics.ascent, paint);
    int[] t = new int[1];
    GLES20.glGenTextures(1, t, 0);
    Texture = t[0];
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Texture);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    bitmap.recycle();
  }

  /**
   * Draws Text in one line, aligned inside Rect (text units, z = 0, transformed by Matrix). Fit
   * shrinks text wider than Rect to its width. Colour is ARGB. Draws over everything with alpha
   * blending; depth test and blending are put back as they were.
   */
  public void Draw(Matrix4x4 Matrix, String Text, boolean Fit, RectF Rect, float Size,
                   HAlign HA, VAlign VA, int Color) {
    TexShader shader = TexShader.GetInstance();
    if (shader == null || Text.isEmpty()) return;
    if (Texture == 0) build();
    int n = Text.length();
    int[] k = new int[n];
    float width = 0, s = Size / FontSize; // atlas pixels -> text units
    for (int i = 0; i < n; i++) width += Advance[k[i] = Math.max(0, Chars.indexOf(Text.charAt(i)))];
    if (Fit && width * s > Rect.width()) s = Rect.width() / width;
    float x = HA == HAlign.Left ? Rect.left : HA == HAlign.Right ? Rect.right - width * s : Rect.centerX() - width * s / 2;
    float y = VA == VAlign.Top ? Rect.top : VA == VAlign.Bottom ? Rect.bottom - LineHeight * s : Rect.centerY() - LineHeight * s / 2;
    float[] v = new float[n * 24]; // two triangles per character: x, y, u, v
    for (int i = 0; i < n; i++) {
      float w = Advance[k[i]] + 2 * Pad;
      float x0 = x - Pad * s, y0 = y - Pad * s, x1 = x0 + w * s, y1 = y0 + CellHeight * s;
      float u0 = (float) X[k[i]] / AtlasWidth, v0 = (float) Y[k[i]] / AtlasHeight;
      float u1 = (X[k[i]] + w) / AtlasWidth, v1 = (float) (Y[k[i]] + CellHeight) / AtlasHeight;
      System.arraycopy(new float[] {x0, y0, u0, v0, x1, y0, u1, v0, x1, y1, u1, v1,
                                    x0, y0, u0, v0, x1, y1, u1, v1, x0, y1, u0, v1}, 0, v, i * 24, 24);
      x += Advance[k[i]] * s;
    }
    FloatBuffer data = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    data.put(v).position(0);

    boolean depthTest = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST), blend = GLES20.glIsEnabled(GLES20.GL_BLEND);
    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFuncSeparate(
        GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ZERO, GLES20.GL_ONE);
    shader.Use();
    shader.SetMatrix(Matrix);
    shader.SetColor(Color);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, Texture);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    GLES20.glEnableVertexAttribArray(shader.aPos);
    GLES20.glVertexAttribPointer(shader.aPos, 2, GLES20.GL_FLOAT, false, 4 * 4, data);
    data.position(2);
    GLES20.glEnableVertexAttribArray(shader.aTex);
    GLES20.glVertexAttribPointer(shader.aTex, 2, GLES20.GL_FLOAT, false, 4 * 4, data);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, n * 6);
    GLES20.glDisableVertexAttribArray(shader.aPos);
    GLES20.glDisableVertexAttribArray(shader.aTex);
    if (depthTest) GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    if (!blend) GLES20.glDisable(GLES20.GL_BLEND);
  }
}
