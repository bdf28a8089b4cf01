/*
 * Draws a vertical list of items on an arc in front of the viewer with GLES20 and scrolls it by
 * finger drags. EvalAnimation runs once per frame: it applies drag inertia and spring-back to
 * ScrollAngle, finds the item under the centre of view and fades each item's highlight. Draw
 * renders a snapshot of the items, their titles and a centre cursor. The touch handlers change
 * ScrollAngle and FingerSpeed under ScrollAngleSync, and lifting a finger without dragging runs
 * the action of the item EvalAnimation last found. setItems and SetItems swap the list, and
 * recycle releases the text painter.
 */
package io.dranedex.viewer.android.engine.vrgui;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import io.dranedex.viewer.android.engine.geometry.Matrix4x4;
import io.dranedex.viewer.android.engine.geometry.Point2D;
import io.dranedex.viewer.android.engine.geometry.Point3D;
import io.dranedex.viewer.android.engine.geometry.Rotation3D;
import io.dranedex.viewer.android.engine.utils.SettingsItem;
import io.dranedex.viewer.android.engine.utils.Utils;

public class ListMenu {

  // Константы, определяющие геометрию меню ------------------------------------------

  double MenuBaseDistance = 3.0; // Расстояние, на котором находится центр пункта меню
  double MenuTextDistance = 2.5; // Расстояние, на котором находится текст пункта меню
  /**
   * Slot height taken from ItemAngle at MenuBaseDistance: atan(0.0471)·3·2 ≈ 0.2825, so ItemBorder
   * ≈ 0.0565, ItemHeight ≈ 0.226 and TextSize ≈ 0.158.
   */
  double ItemTotalHeight = Math.atan(ItemAngle * 0.5) * MenuBaseDistance * 2.0; // Высота пунктов меню с рамками
  double ItemBorder = ItemTotalHeight * .2; // Высота рамки пунктов меню
  double ItemHeight = ItemTotalHeight - ItemBorder; // Высота пунктов меню
  public double ItemWidth = 2.0; // Ширина пунктов меню
  double TextSize = ItemHeight * .7; // Высота текста пунктов меню
  double FadeInSeletionTime = 0.3; // Время появления подсветки пункта меню под курсором в секундах
  double FadeOutSeletionTime = 1.5; // Время исчезновения подсветки при удалении курсора в сторону
  final static double ItemAngle = 0.09424777960769379; // Угол, соответствующий высоте одного пункта меню, если рассматривать их на единичной сфере
  final static double BorderAngle1 = 0.7853981633974483; // Угол, на котором плавно появляется меню.
  final static double BorderAngle2 = 0.9424777960769379; // Угол, на котором плавно исчезает меню.
  int TextColor = 0xFFFFFFFF; // Цвет текста пунктов меню
  int ItemColor = 0x88FFFFFF; // Цвет пунктов меню
  int ItemColorS = 0xFF00AA00; // Цвет пунктов меню под курсором

  /**
   * Pairs a SettingsItem with its highlight level Selection, which EvalAnimation keeps between 0
   * (no highlight) and 1 (full highlight).
   */
  class ListItem {
    public double Selection;
    public SettingsItem item;

    /**
     * Placeholder whose title is the given name and whose action does nothing; Selection starts at
     * 0.
     */
    public ListItem(String name) {
      item =
          new SettingsItem() {
            @Override
            public void action() {}

            @Override
            public String title() {
              return name;
            }
          };
    }

    public ListItem(final SettingsItem item) {
      this.item = item;
      Selection = 0;
    }

    /**
     * Render copy that shares the same SettingsItem and takes the current Selection, so Draw can
     * read it outside the lock.
     */
    public ListItem(ListItem item) {
      this.item = item.item;
      this.Selection = item.Selection;
    }

    /**
     * Refreshes a render copy in place, so Draw allocates nothing while the list length stays the
     * same.
     */
    public void Update(ListItem Item) {
      item = Item.item;
      Selection = Item.Selection;
    }
  }

  ListItem[] Items = null; // Элементы меню
  ListItem[] ItemsCopyForRender = null; // Копия элементов меню для отрисовки.
  /**
   * A value of -1 means no item is under the centre of view; EvalAnimation sets this index and
   * DoFingerUp reads it.
   */
  int SelectedItemIndex = -1; // Индекс выбранного элемента.
  /**
   * Item i is centred when ScrollAngle equals i·ItemAngle; the start value is 2.67·ItemAngle,
   * which lies between the third and fourth items.
   */
  double ScrollAngle = 0.25132741228718347; // Угол прокрутки меню.
  Object ScrollAngleSync = new Object(); // Объект для синхронизации ScrollAngle

  /**
   * Wraps each SettingsItem with no highlight. It drops the text painter so that Draw rebuilds it
   * from the new titles, then pulls ScrollAngle back into range.
   */
  public void setItems(SettingsItem[] Items) {
    this.Items = new ListItem[Items.length];
    for (int i = 0; i < this.Items.length; i++) {
      this.Items[i] = new ListItem(Items[i]);
    }
    SelectedItemIndex = -1; // The next EvalAnimation picks an item of the new list.
    if (TP != null) {
      TP.recycle();
      TP = null;
    }
    if (this.Items.length == 0) ScrollAngle = 0;
    else {
      // The clamp applies once ScrollAngle passes the middle of the list, (n−1)/2·ItemAngle. With
      // 2 items the start angle 0.2513 exceeds 0.0471 and becomes 0.0471, halfway between them.
      // With 7 items the limit is 0.2827, which the start angle does not reach.
      if (ScrollAngle * 2.0 + ItemAngle > ItemAngle * this.Items.length)
        ScrollAngle = ItemAngle * 0.5 * (this.Items.length - 1);
    }
  }

  /**
   * Follows the same steps as setItems, for bare titles whose actions do nothing.
   */
  public void SetItems(String[] newItems) {
    Items = new ListItem[newItems.length];
    for (int i = 0; i < Items.length; i++) Items[i] = new ListItem(newItems[i]);
    SelectedItemIndex = -1;
    if (TP != null) {
      TP.recycle();
      TP = null;
    }
    if (Items.length == 0) ScrollAngle = 0;
    else {
      if (ScrollAngle * 2.0 + ItemAngle > ItemAngle * Items.length)
        ScrollAngle = ItemAngle * 0.5 * (Items.length - 1);
    }
  }

  // Вызывать обязательно при закрытии -------------------------------
  public void recycle() {
    if (TP != null) {
      TP.recycle();
      TP = null;
    }
  }

  TextPainter TP = null; // Для отрисовки текста в окнах
  // -----------------------------------------------------------------
  // Создание класса
  public ListMenu() {
    Items = new ListItem[7];
    for (int i = 0; i < Items.length; i++) Items[i] = new ListItem("Item " + (i + 1));
    Items[5] = new ListItem("Shvabra kadabra kadabra liabra");
    if (Items.length == 0) ScrollAngle = 0;
    else {
      if (ScrollAngle * 2.0 + ItemAngle > ItemAngle * Items.length)
        ScrollAngle = ItemAngle * 0.5 * (Items.length - 1);
    }
  }

  // Константы, определяющие управление меню -----------------------------------------
  final static float SpeedMeasureTime = 0.2f; // - время, на котором выбираются данные для измерения
  // средней скорости в секундах
  boolean FingerMoveAfterDown;
  /**
   * Compared with each move position to decide whether the touch still counts as a tap.
   */
  Point2D FingerDownPos = null; // Where the finger went down

  // Пересчет параметров анимации меню --------------------------------------------------------
  // FrameTime - время отображения прошлого кадра экрана
  final Handler handler = new Handler();
  /**
   * Non-null only while a finger is down. EvalAnimation applies inertia only when it is null, and
   * the delayed speed corrections check it.
   */
  Point2D FingerLastPos = null;

  /**
   * FrameTime is in seconds, matching the fade times; DoFingerUp acts on the SelectedItemIndex
   * this method leaves behind.
   */
  public void EvalAnimation(
      final Rotation3D Rotation, double FrameTime) { // Пересчет параметров анимации меню
    double Angle;
    synchronized (ScrollAngleSync) {
      if (FingerLastPos == null) {
        // Inertia after release: the speed shrinks to a tenth per second, for example by
        // 0.1^(1/60) ≈ 0.962 on each frame at 60 fps, and keeps moving the scroll.
        FingerSpeed.MulTo(Math.pow(0.1, FrameTime));
        ScrollAngle -= FingerSpeed.Y * FrameTime;
      }
      // Spring-back past either end: each frame closes 7·FrameTime of the overshoot, about 11.7%
      // at 60 fps, toward 0 or toward the last item's angle ItemAngle·(n−1).
      if (0 - ScrollAngle > 0) ScrollAngle += (0 - ScrollAngle) * 7.0 * FrameTime;
      if (ScrollAngle - ItemAngle * (Items.length - 1.0) > 0)
        ScrollAngle -= (ScrollAngle - ItemAngle * (Items.length - 1.0)) * 7.0 * FrameTime;

      Angle = ScrollAngle;
    }
    SelectedItemIndex = -1; // Ищем новый элемент под пальцем.
    // Same view as in Draw, but with a fixed -1..1 frustum and no eye offset, because only the
    // centre of view is tested.
    Matrix4x4 VPM =
        Matrix4x4.SMul(
            Matrix4x4.GetRotate(Math.PI, 0.0, 0.0, 1.0),
            Matrix4x4.GetRotate(Rotation.Minus()),
            Matrix4x4.GetTranslate(0.0, 0.0, -1.0),
            Matrix4x4.GetPerspective(-1.0, 1.0, -1.0, 1.0, -0.95, 100.0, 1.0));
    int ElementCount;
    synchronized (Items) {
      ElementCount = Items.length;
    }
    for (int i = 0; i < ElementCount; i++) {
      // Angle of item i from the view centre; items beyond BorderAngle2 are neither drawn nor
      // hit-tested.
      double CurAngle = i * ItemAngle - Angle;
      if (Math.abs(CurAngle) > BorderAngle2) // Пропускаем ненужные элементы
      continue;
      // Inverted chain from the item's unit square to clip space: centre the square, size it to
      // the full slot height, push it out to MenuBaseDistance, tilt it by CurAngle, then apply
      // view and projection.
      Matrix4x4 M =
          Matrix4x4.SMul(
                  Matrix4x4.GetTranslate(-.5, -.5, 0.0),
                  Matrix4x4.GetScale(ItemWidth, ItemTotalHeight, 1.0),
                  Matrix4x4.GetTranslate(0.0, 0.0, MenuBaseDistance),
                  Matrix4x4.GetRotate(CurAngle, -1.0, 0.0, 0.0),
                  VPM)
              .Inverted();
      // The clip-space screen-centre points on the near and far planes, mapped back into item
      // space, give the gaze ray.
      Point3D p1 = Matrix4x4.Mul(new Point3D(0.0, 0.0, -1.0), M);
      Point3D p2 = Matrix4x4.Mul(new Point3D(0.0, 0.0, 1.0), M);
      // When the ray is parallel to the item plane there is no hit, and the division below would
      // be by zero.
      if (p1.Z == p2.Z) continue;
      // Finds where the ray meets the plane z = 0. An item counts as hit when x and y fall inside
      // its unit square, and the first such item wins.
      double t = -p2.Z / (p1.Z - p2.Z);
      double x = p1.X * t + p2.X * (1.0 - t);
      double y = p1.Y * t + p2.Y * (1.0 - t);
      if ((Math.abs(x - 0.5) <= 0.5) && (Math.abs(y - 0.5) <= 0.5)) {
        SelectedItemIndex = i;
        break;
      }
    }
    // The hit item gains FrameTime/0.3 and reaches full highlight in 0.3 s, while every other item
    // loses FrameTime/1.5; at 60 fps that is +0.056 and −0.011 per frame.
    synchronized (Items) { // Анимация подсветки
      for (int i = 0; i < Items.length; i++) {
        if (i == SelectedItemIndex)
          Items[i].Selection = Math.min(1.0, Items[i].Selection + FrameTime / FadeInSeletionTime);
        else Items[i].Selection = Math.max(0.0, Items[i].Selection - FrameTime / FadeOutSeletionTime);
      }
    }
  }

  // Отображение меню----------------------------------------------------------------
  public void Draw(
      Rotation3D Rotation,
      double ScreenWidth,
      double ScreenHeight,
      double XOffset,
      double OffsetPeriod) {

    double Angle;
    synchronized (ScrollAngleSync) {
      Angle = ScrollAngle;
    }
    // Takes the snapshot under the lock, so the render loop reads only ItemsCopyForRender.
    synchronized (Items) {
      if ((ItemsCopyForRender == null) || (Items.length != ItemsCopyForRender.length)) {
        ItemsCopyForRender = new ListItem[Items.length];
        for (int i = 0; i < Items.length; i++) ItemsCopyForRender[i] = new ListItem(Items[i]);
      } else {
        for (int i = 0; i < Items.length; i++) ItemsCopyForRender[i].Update(Items[i]);
      }
    }
    // Applies Rotation inverted, a half turn about Z, the eye shift XOffset and a frustum of the
    // screen's size.
    Matrix4x4 VPM =
        Matrix4x4.SMul(
            Matrix4x4.GetRotate(Math.PI, 0.0, 0.0, 1.0),
            Matrix4x4.GetRotate(Rotation.Minus()),
            Matrix4x4.GetTranslate(-XOffset, 0.0, -1.0),
            Matrix4x4.GetPerspective(
                -ScreenWidth * 0.5, ScreenWidth * 0.5, -ScreenHeight * 0.5, ScreenHeight * 0.5, -0.95, 100.0, 1.0));
    // Built lazily from the concatenation of all titles; setItems, SetItems and recycle clear it.
    if (TP == null)
      TP = new TextPainter(100.0f, SumStrings(Items), '?'); // Создаем объект отрисовки текста
    GLES20.glDisable(GLES20.GL_DEPTH_TEST); // Поверх всего.
    GLES20.glDisable(GLES20.GL_CULL_FACE);
    GLES20.glEnable(GLES20.GL_BLEND);
    // Blends colour by source alpha and leaves the destination alpha unchanged.
    GLES20.glBlendFuncSeparate(
        GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ZERO, GLES20.GL_ONE);
    for (int i = 0; i < ItemsCopyForRender.length; i++) { // Проходим по всем пунктам меню
      // Alpha stays at 1 inside BorderAngle1 and falls linearly to 0 at BorderAngle2; for example,
      // |CurAngle| = 0.864 gives (0.9425−0.864)/0.157 = 0.5.
      double CurAngle = i * ItemAngle - Angle;
      if (Math.abs(CurAngle) > BorderAngle2) // Пропускаем ненужные элементы
      continue;
      // Плавное исчезновение на краях, ширина зоны — разница BorderAngle2 и BorderAngle1
      double Alpha = Math.min(1.0, (BorderAngle2 - Math.abs(CurAngle)) / 0.15707963267948966);
      double Selection = ItemsCopyForRender[i].Selection;
      double NoSelection = 1.0 - Selection;
      // As a box becomes highlighted it shrinks to ItemHeight and slides from 3.0 toward the text
      // plane at 2.5; at Selection 0.5 it sits at 2.75.
      Matrix4x4 M =
          Matrix4x4.SMul(
              Matrix4x4.GetTranslate(-.5, -.5, 0.0),
              Matrix4x4.GetScale(ItemWidth, ItemHeight, 1.0),
              Matrix4x4.GetTranslate(0.0, 0.0, Selection * MenuTextDistance + NoSelection * MenuBaseDistance),
              Matrix4x4.GetRotate(CurAngle, -1.0, 0.0, 0.0),
              VPM);
      // Each channel blends ItemColor into ItemColorS by Selection, and only alpha takes the edge
      // fade. At Selection 0.5, green is 0xFF·0.5 + 0xAA·0.5 = 212 and alpha is 195 before fading.
      Utils.DrawRectangle(
          M,
          (((int) ((((ItemColorS >> 24) & 0xFF) * Selection + ((ItemColor >> 24) & 0xFF) * NoSelection) * Alpha)) << 24)
              + (((int) (((ItemColorS >> 16) & 0xFF) * Selection + ((ItemColor >> 16) & 0xFF) * NoSelection)) << 16)
              + (((int) (((ItemColorS >> 8) & 0xFF) * Selection + ((ItemColor >> 8) & 0xFF) * NoSelection)) << 8)
              + ((int) ((ItemColorS & 0xFF) * Selection + (ItemColor & 0xFF) * NoSelection)));
      // The text box, in TextSize units, is the item box divided by TextSize, about 12.6 by 1.43;
      // the text alpha takes the same edge fade.
      if (TP != null) {
        Matrix4x4 TextM =
            Matrix4x4.SMul(
                Matrix4x4.GetScale(TextSize),
                Matrix4x4.GetTranslate(0.0, 0.0, MenuTextDistance),
                Matrix4x4.GetRotate(CurAngle, -1.0, 0.0, 0.0),
                VPM);
        TP.Draw(
            TextM,
            ItemsCopyForRender[i].item.title(),
            false,
            new RectF((float) (-.5 * ItemWidth / TextSize), (float) (-.5 * ItemHeight / TextSize),
                (float) (.5 * ItemWidth / TextSize), (float) (.5 * ItemHeight / TextSize)),
            1.0f,
            TextPainter.HAlign.Center,
            TextPainter.VAlign.Center,
            (TextColor & 0x00FFFFFF) + (((int) (((TextColor >> 24) & 0xFF) * Alpha)) << 24));
      }
    }
    // The centre cursor ignores Rotation. Position goes 0 → 1 → 0 as OffsetPeriod goes 0 → 0.5 →
    // 1, which swaps the bar sizes s1 and s2 between 0.07 and 0.01.
    double Position = 1.0 - Math.abs(OffsetPeriod - 0.5) * 2.0;
    double s1 = Position * 0.07 + (1.0 - Position) * 0.01;
    double s2 = Position * 0.01 + (1.0 - Position) * 0.07;
    // For each x, y=1 draws a bar s1 wide and s2 tall, and y=0 draws the transposed bar. This
    // gives a plus at Position 0 or 1 and a 0.04 square at 0.5. Pass x=0 draws both bars 0.006
    // larger in white, then x=1 draws them in blue on top.
    for(int x = 0; x < 2; x++) {
      for(int y = 0; y < 2; y++) {
        Matrix4x4 LeftM =
            Matrix4x4.SMul(
                Matrix4x4.GetTranslate(-0.5, -0.5, 0.0),
                Matrix4x4.GetScale(s1 * y + s2 * (1 - y) + (1 - x) * 0.003 * 2.0, s2 * y + s1 * (1 - y) + (1 - x) * 0.003 * 2.0, 1.0),
                Matrix4x4.GetTranslate(0.0, 0.0, 2.0),
                Matrix4x4.GetTranslate(-XOffset, 0.0, -1.0),
                Matrix4x4.GetPerspective(
                    -ScreenWidth * 0.5, ScreenWidth * 0.5, -ScreenHeight * 0.5, ScreenHeight * 0.5, -0.95, 100.0, 1.0));
        Utils.DrawRectangle(LeftM,x == 0 ? 0xffffffff : 0xff0088ff);
      }
    }
  }

  // Обработка пальцев-----------------------------------------------------------------------
  Point2D FingerSpeed = new Point2D();

  /**
   * Starts a touch by resetting the speed to zero under ScrollAngleSync, so EvalAnimation never
   * sees a half-updated state.
   */
  public void DoFingerDown(MotionEvent event) {
    synchronized (ScrollAngleSync) {
      FingerLastPos = new Point2D(event.getX(), event.getY());
      FingerDownPos = FingerLastPos;
      FingerSpeed = new Point2D();
      handler.removeCallbacksAndMessages(null); // The last drag's corrections belong to the old speed.
      FingerMoveAfterDown = false;
    }
  }

  /**
   * Pixel deltas are divided by 300 to turn them into angles, so 300 px of drag scrolls one
   * radian; dragging down lowers ScrollAngle.
   */
  public void DoFingerMove(final MotionEvent event) {
    synchronized (ScrollAngleSync) {
      if (FingerLastPos != null) {
        final Point2D Move = new Point2D((event.getX() - FingerLastPos.X) / 300.0,
                                         (event.getY() - FingerLastPos.Y) / 300.0);
        // A tap is cancelled once the finger is half an item's drag (about 14 px) from where it went
        // down, so that another item may be centred.
        if (new Point2D(event.getX(), event.getY()).Sub(FingerDownPos).Length() / 300.0 > ItemAngle * 0.5) {
          FingerMoveAfterDown = true;
        }
        ScrollAngle -= Move.Y;
        // Each step adds 5·Move to FingerSpeed and the posted task removes it 200 ms later.
        // FingerSpeed therefore equals the motion of the last 0.2 s times 5, in radians per
        // second.
        Move.MulTo(5.0);
        FingerSpeed.Inc(Move);
        handler.postDelayed(new Runnable() {
          @Override
          public void run () {
            synchronized (ScrollAngleSync) {
              // Once the finger is lifted the speed is no longer adjusted, so the release speed
              // feeds the inertia in EvalAnimation.
              if (ListMenu.this.FingerLastPos != null)
                ListMenu.this.FingerSpeed.Dec(Move);
            }
          }
        }, 200L);
        FingerLastPos = new Point2D(event.getX(), event.getY());
      }
    }
  }

  /**
   * Concatenates every title in list order for the TextPainter constructor.
   */
  String SumStrings(ListItem[] list) {
    String result = "";
    for (int i = 0; i < list.length; i++) result += list[i].item.title();
    return result;
  }

  /**
   * Ends the touch and starts inertia. A tap that never moved past the threshold runs the action
   * of the item found by the latest EvalAnimation.
   */
  public void DoFingerUp(MotionEvent event) {
    Log.d("TAG", "Finger up");
    synchronized (ScrollAngleSync) {
      FingerLastPos = null;
      if (!FingerMoveAfterDown && SelectedItemIndex >= 0) {
        Items[SelectedItemIndex].item.action();
      }
    }
  }
}
