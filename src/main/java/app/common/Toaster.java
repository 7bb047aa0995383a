/*
 * Shows toasts through one static Toast and cancels the previous toast before each new one. A
 * custom view held by weak reference is used while it is still alive. Otherwise a text toast is
 * built, tinted when a text color is set. Background, gravity and offsets come from static fields
 * applied to every toast.
 */
package app.common;

import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public final class Toaster {
  private static WeakReference<View> viewRef;

  private static Toast toast;

  static {
    new Handler(Looper.getMainLooper());
  }

  /**
   * Passed to setGravity for every toast, together with the x and y offsets below.
   */
  private static int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

  private static int xOffset = 0;

  /**
   * Converts 64 density-independent pixels to pixels with rounding; density 2.0 gives 64 * 2.0 +
   * 0.5, which truncates to 128.
   */
  private static int yOffset = (int) (AppContext.get().getResources().getDisplayMetrics().density * 64 + 0.5);

  public static void cancel() {
    if (toast != null) {
      toast.cancel();
      toast = null;
    }
  }

  /**
   * 301989888 serves as the unset marker for both colors, so show applies a color only when it
   * differs from that value; -1 plays the same role for backgroundResId.
   */
  private static int backgroundColor = 301989888;

  private static int backgroundResId = -1;

  private static int textColor = 301989888;

  /**
   * 显示吐司
   *
   * @param text 提示内容
   * @param duration 显示时长
   */
  private static void show(CharSequence text, int duration) {
    // 取消上一个未完成的吐司
    cancel();

    boolean done = false;
    WeakReference<View> viewRef = Toaster.viewRef;
    // The view is held weakly, so once it has been collected the text toast path is taken instead.
    if (viewRef != null) {
      View view = viewRef.get();
      if (view != null) {
        // 第一步：创建 Toast 对象
        toast = new Toast(AppContext.get());

        // 第二步：设置吐司布局
        toast.setView(view);

        // 第三步：设置吐司时长
        toast.setDuration(duration);

        // 第四步：初始化完成标记
        done = true;
      }
    }

    if (!done) {
      if (textColor != 301989888) {
        SpannableString coloredText = new SpannableString(text);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(textColor);
        coloredText.setSpan(colorSpan,
                0,
                coloredText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text = coloredText;

        // 创建 Toast 对象（带文本内容）
        toast = Toast.makeText(AppContext.get(), text, duration);
      } else {

        // 创建 Toast 对象（带文本内容）
        toast = Toast.makeText(AppContext.get(), text, duration);
      }
    }

    // 第五步：设置吐司背景和显示的位置
    View view = toast.getView();
    // A background resource takes precedence over a background color.
    if (backgroundResId != -1) {
      view.setBackgroundResource(backgroundResId);
    } else if (backgroundColor != 301989888) {
      view.setBackgroundColor(backgroundColor);
    }
    toast.setGravity(gravity, xOffset, yOffset);


    // 第六步：显示提示控件;
    toast.show();
  }

  private static void showFormatted(String format, int duration, Object... args) {
    // 显示吐司
    show(String.format(format, args), duration);
  }

  public static void showLong(CharSequence charSequence) {
    // 显示字符串
    show(charSequence, Toast.LENGTH_LONG);
  }

  public static void showFormat(String format, Object... args) {
    // 格式化字符串
    showFormatted(format, Toast.LENGTH_LONG, args);
  }

  public static void showShort(CharSequence charSequence) {
    show(charSequence, Toast.LENGTH_SHORT);
  }

}
