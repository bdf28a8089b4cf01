/*
 * Shows one text message as a banner fixed in front of each eye: it fades in over 300 ms, stays
 * for 5 s and fades out over 1 s. SetNotification, from any thread, swaps the message, restarts
 * the clock and drops the text painter under Locker. Each Draw call works out the alpha from
 * elapsed milliseconds, lazily builds a painter for the current message and renders a translucent
 * rectangle with the text over it. After 6.3 s Draw returns without drawing or building a painter.
 */
package io.dranedex.viewer.android.engine.vrgui;

import android.graphics.RectF;
import android.opengl.GLES20;

import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.utils.Utils;

public class Notifications3D {
  private static long NotificationActiveTime = 5000; // Время активного сообщения
  private static long NotificationFadeInTime = 300; // Время появления сообщения
  private static long NotificationFadeOutTime = 1000; // Время исчезновения сообщения

  private Object Locker = new Object();

  private TextPainter TP =
      null; // Создаем объект отрисовки текста, для отрисовки нужно только синхронизировать доступ к
            // нему.
  private String NotificationMessage = "";
  /**
   * Milliseconds from System.nanoTime, which is monotonic, so only differences between readings
   * matter.
   */
  private long NotificationStartTime = 0;

  public void SetNotification(String NewNotification) {
    synchronized (Locker) {
      NotificationMessage = NewNotification;
      NotificationStartTime = System.nanoTime() / 1000000L;
      if (TP != null) {
        TP.recycle();
        TP = null;
      }
    }
  }

  public void Draw(double ScreenWidth, double ScreenHeight, double OffsetX) {
    String Message;

    int Alpha;
    synchronized (Locker) {
      Message = NotificationMessage;
      long time = (System.nanoTime() / 1000000L - NotificationStartTime);
      if (time > NotificationFadeInTime + NotificationActiveTime + NotificationFadeOutTime) return;
      // For example, at 150 ms the alpha is 255·150/300 = 127, and at 5800 ms it is 255 −
      // 255·500/1000 = 128.
      if (time > NotificationFadeInTime + NotificationActiveTime)
        Alpha = (int) (255 - 255 * (time - (NotificationFadeInTime + NotificationActiveTime)) / NotificationFadeOutTime);
      else if (time <= NotificationFadeInTime)
        Alpha = (int) (255 * time / NotificationFadeInTime);
      else Alpha = 255;
      // Built from NotificationMessage inside the same lock that reads Message, so the painter's
      // text matches what is drawn.
      if (TP == null) TP = new TextPainter(50.0f, NotificationMessage, '?');
    }
    GLES20.glDisable(GLES20.GL_DEPTH_TEST); // Поверх всего.
    GLES20.glDisable(GLES20.GL_CULL_FACE);
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFuncSeparate(
        GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ZERO, GLES20.GL_ONE);
    // Has no head rotation, so the banner stays fixed in view; OffsetX shifts it for each eye.
    Matrix4x4 VPMatrix =
        Matrix4x4.SMul(
            Matrix4x4.GetTranslate(-OffsetX, 0.0, -1.0),
            Matrix4x4.GetPerspective(
                -ScreenWidth * 0.5,
                ScreenWidth * 0.5,
                -ScreenHeight * 0.5,
                ScreenHeight * 0.5,
                -0.95,
                100.0,
                1.0));
    // The banner is 2.0 wide and 0.16 tall at depth 2.5. Its background alpha is half the text
    // alpha, at most 127, over colour 0xFF8888.
    double Width = 2.0f, Height = Width * 0.08f;
    Matrix4x4 M =
        Matrix4x4.SMul(
            Matrix4x4.GetTranslate(-.5, -.5, 0.0),
            Matrix4x4.GetScale(Width, Height, 1.0),
            Matrix4x4.GetTranslate(0.0, 0.0, 2.5),
            VPMatrix);
    Utils.DrawRectangle(
        M, ((Alpha >> 1) << 24) + 0xFF8888);
    M =
        Matrix4x4.SMul(
            Matrix4x4.GetScale(Height * 0.75f),
            Matrix4x4.GetTranslate(0.0, 0.0, 2.5),
            VPMatrix);
    // Rectangle in text units of Height*0.75, about 16.7 by 1.33, which is the banner's size.
    // Drawn under the lock: SetNotification recycles and drops the painter, and a new one comes
    // with the next frame.
    synchronized (Locker) {
      if (TP != null)
        TP.Draw(
            M,
            Message,
            false,
            new RectF(
                (float) (-.5f * Width / (Height * 0.75f)),
                (float) (-.5f * Height / (Height * 0.75f)),
                (float) (.5f * Width / (Height * 0.75f)),
                (float) (.5f * Height / (Height * 0.75f))),
            1.0f,
            TextPainter.HAlign.Center,
            TextPainter.VAlign.Center,
            (Alpha << 24) + 0x00FFFFFF);
    }
  }
}
