/*
 * Shows left, right and case battery levels in an overlay window added through WindowManager,
 * sized from the shorter screen side capped at about 80 mm. The constructor inflates and sizes the
 * views and starts a battery scan; show then opens at once or polls SampleHistory every 20 ms
 * until levels exist. Once the panel is added it slides up, a 100 ms loop redraws the levels and
 * sends them to WidgetNotifier, and a 10 second timer, a tap or hide closes it. Two main-looper
 * handlers split the work: counterHandler holds only the wait poll, and uiHandler holds the
 * refresh, auto-dismiss and animation start, so each can be cleared alone.
 */
package kr.pe.designerj.airbudspopup.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import kr.pe.designerj.airbudspopup.ApplicationClass;
import kr.pe.designerj.airbudspopup.R;
import kr.pe.designerj.airbudspopup.core.BatteryLevels;
import kr.pe.designerj.airbudspopup.core.SampleHistory;
import kr.pe.designerj.airbudspopup.util.AppUtils;
import kr.pe.designerj.airbudspopup.util.PlaceholderHooks;

public class BatteryPopup extends BasePopup {
    /**
     * Set in initViews and used to add and remove popupView as the overlay window.
     */
    private WindowManager windowManager;

    /**
     * Root of the inflated layout; this is the view added to and removed from the window.
     */
    private View popupView;
    /**
     * Panel whose bottom margin is animated to slide it in and out.
     */
    private View popupLayout;
    /**
     * Receives the tap-to-dismiss listener once the panel is fully shown.
     */
    private View popupWindowLayout;
    private TextView titleText;
    private FadeTextView leftText;
    private FadeTextView rightText;
    private FadeTextView caseText;
    private FlashImageView leftChargingImage;
    private FlashImageView rightChargingImage;
    private FlashImageView caseChargingImage;

    /**
     * Poll ticks left before giving up. At 20 ms each, 1500 ticks are about 30 seconds.
     * show(false) resets it for each wait.
     */
    private int countdown = 1500;

    // Polls every 20 ms until battery levels are known, then shows the popup
    private final Runnable counterRunnable = new Runnable() {
        @Override
        public void run() {
            AppUtils.log("mCheckCounter = " + countdown);

            // Clears any poll already posted, so only one poll is ever queued even if run is
            // entered while another is pending.
            counterHandler.removeCallbacksAndMessages(null);

            // The count drops before the check: the first run leaves 1499, and the 1500th run
            // reaches 0 and calls hide. Because show already set showing, that hide stops the scan
            // and clears the handlers while nothing is attached.
            --countdown;
            if (countdown <= 0) {
                hide();
            } else {
                // With no levels yet the poll is posted again in 20 ms. As soon as any level is
                // present the popup is added and animated.
                if (SampleHistory.snapshot().hasNoLevels())
                    counterHandler.postDelayed(counterRunnable, 20L);
                else
                    showWithAnimation();
            }
        }
    };

    public BatteryPopup(Context context) {
        super(context);
        initViews();
    }

    /**
     * Unhooks itself before hiding, so a second tap during the slide-out animation does nothing.
     */
    private final View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.setOnClickListener(null);
            if (isShowing()) hide();
        }
    };

    /**
     * Keeps the low 24 colour bits and replaces the top byte. With alpha 0.4, (int) (255 * 0.4) is
     * 102, or 0x66, so 0xFF112233 becomes 0x66112233.
     */
    private static int withAlpha(int baseColor, float alpha) {
        // alpha between 0-1.
        int alphaInt = (int) (255 * alpha);
        return (baseColor & 0x00ffffff) | (alphaInt << 24);
    }

    /**
     * Redraws, then reposts itself every 100 ms while showing. It stops when hide clears uiHandler
     * or when the showing check fails.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isShowing()) {
                updateBatteryLevels();
                uiHandler.postDelayed(refreshRunnable, 100);
            }
        }
    };

    /**
     * Takes the shorter side so the result does not change with orientation: a 1080 x 2340 display
     * gives 1080.
     */
    private int getMaxScreenWidth() {
        final Point sizePoint = new Point();
        windowManager.getDefaultDisplay().getSize(sizePoint);
        return Math.min(sizePoint.x, sizePoint.y);
    }

    /**
     * Runs from the constructor. Every other method assumes the view fields set here are non-null.
     */
    private void initViews() {
        // Paired with stopBatteryScan in hide. Both calls are skipped when getMainService
        // returns null.
        if (ApplicationClass.getMainService() != null) {
            ApplicationClass.getMainService().startBatteryScan();
        }

        windowManager = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);

        final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // The dpi value times 3.1496062 gives pixels for 80 mm. For example, densityDpi 420 gives
        // (int) 1322.8, which is 1322 px.
        final int maxScreenWidthByDpi = (int) (metrics.densityDpi * 3.1496062f); // 80 mm in inches
        AppUtils.log("maxScreenWidthByDpi=" + maxScreenWidthByDpi + " (densityDpi=" + metrics.densityDpi + ")");

        final int maxScreenWidthByPx = getMaxScreenWidth();
        AppUtils.log("maxScreenWidth=" + maxScreenWidthByPx);

        // Uses the smaller of the two limits. A 1080 px phone at 420 dpi keeps 1080, while a 1600
        // px side at 240 dpi is capped to 755, so the popup does not grow past about 80 mm on
        // large screens.
        int maxScreenWidth = maxScreenWidthByPx;
        if (maxScreenWidth > maxScreenWidthByDpi) {
            maxScreenWidth = maxScreenWidthByDpi;
            AppUtils.log("maxScreenWidth=" + maxScreenWidth + " (adjusted)");
        }

        final int darkModeType = AppUtils.getDarkThemeType();
        // The dark layout is chosen for theme type 1 or 3, or when isDarkMode is true. Both
        // layouts must share the same view ids, since everything below finds views by id.
        if (darkModeType == 1 || darkModeType == 3 || AppUtils.isDarkMode()) {
            popupView = LayoutInflater.from(getContext()).inflate(R.layout.layout_popup_window_dark, null);
        } else {
            popupView = LayoutInflater.from(getContext()).inflate(R.layout.layout_popup_window, null);
        }

        PlaceholderHooks.onViewAttached(popupView);

        final boolean isGeneration3Image = AppUtils.isGenImage();
        final boolean isProImage = AppUtils.isProImage();
        final ImageView leftImageView = popupView.findViewById(R.id.image_left);
        final ImageView rightImageView = popupView.findViewById(R.id.image_right);
        final ImageView caseImageView = popupView.findViewById(R.id.image_case);
        int resLeft, resRight, resCase;
        // The Pro flag is checked first, so it wins when both image flags are true. With neither
        // flag, the photo set is used.
        if (isProImage) {
            resLeft = R.drawable.design_pro_right;
            resRight = R.drawable.design_pro_right;
            resCase = R.drawable.design_pro_case;
        } else if (isGeneration3Image) {
            resLeft = R.drawable.design_3gen_right;
            resRight = R.drawable.design_3gen_right;
            resCase = R.drawable.design_3gen_case;
        } else {
            resLeft = R.drawable.design_photo_right;
            resRight = R.drawable.design_photo_right;
            resCase = R.drawable.design_photo_case;
        }
        leftImageView.setImageResource(resLeft);
        rightImageView.setImageResource(resRight);
        caseImageView.setImageResource(resCase);

        popupWindowLayout = popupView.findViewById(R.id.layout_popup_window);

        popupLayout = popupView.findViewById(R.id.layout_popup);
        ViewGroup.LayoutParams layoutPopupParams = popupLayout.getLayoutParams();
        // This and the sizes below all come from maxScreenWidth through percentOf, so margins,
        // radius, text and image heights keep the same proportions on every screen.
        layoutPopupParams.width = AppUtils.percentOf(maxScreenWidth, 90.0f);
        popupLayout.setLayoutParams(layoutPopupParams);

        final View layoutContent = popupView.findViewById(R.id.layout_content);
        layoutContent.setPadding(0, AppUtils.percentOf(maxScreenWidth, 7.0f),
                0, AppUtils.percentOf(maxScreenWidth, 5.0f));

        final CardView cardPopup = popupView.findViewById(R.id.card_popup);
        cardPopup.setRadius(AppUtils.percentOf(maxScreenWidth, 3.0f));
        ViewGroup.MarginLayoutParams layoutCardParams = (ViewGroup.MarginLayoutParams) cardPopup.getLayoutParams();
        layoutCardParams.bottomMargin = AppUtils.percentOf(maxScreenWidth, 2.5f);
        cardPopup.setLayoutParams(layoutCardParams);

        final View layoutBuds = popupView.findViewById(R.id.layout_buds);
        ViewGroup.MarginLayoutParams layoutBudsParams = (ViewGroup.MarginLayoutParams) layoutBuds.getLayoutParams();
        // The buds row gets a smaller top margin when the Pro image set is used.
        layoutBudsParams.topMargin = AppUtils.percentOf(maxScreenWidth, isProImage ? 5.0f : 8.0f);
        layoutBudsParams.height = AppUtils.percentOf(maxScreenWidth, 30.0f);
        layoutBudsParams.bottomMargin = AppUtils.percentOf(maxScreenWidth, 5.0f);
        layoutBuds.setLayoutParams(layoutBudsParams);

        titleText = popupView.findViewById(R.id.text_title);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.percentOf(maxScreenWidth, 7.0f));
        titleText.setText(getDeviceTitle());
        // measure(0, 0) passes unspecified size specs, so the measured width is the text's natural
        // width. If it is wider than 85% (918 px when maxScreenWidth is 1080), the text shrinks
        // once from 7% to 6%. There is no further step.
        titleText.measure(0, 0);
        if (titleText.getMeasuredWidth() > AppUtils.percentOf(maxScreenWidth, 85.0f))
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.percentOf(maxScreenWidth, 6.0f));

        // When the device check fails and location is off, the battery text row is hidden and the
        // warning is shown. updateBatteryLevels still fills the hidden text views.
        if (!AppUtils.isSamsungOrHuawei() && !AppUtils.isLocationEnabled()) {
            final TextView warningText = popupView.findViewById(R.id.text_location_service_warning);
            warningText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.percentOf(maxScreenWidth, 4.5f));

            popupView.findViewById(R.id.layout_text_battery).setVisibility(View.GONE);
            popupView.findViewById(R.id.layout_location_service_warning).setVisibility(View.VISIBLE);
        }

        leftText = popupView.findViewById(R.id.text_left);
        rightText = popupView.findViewById(R.id.text_right);
        caseText = popupView.findViewById(R.id.text_case);

        final int textSizeForStatus = AppUtils.percentOf(maxScreenWidth, 4.8f);
        leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeForStatus);
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeForStatus);
        caseText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeForStatus);

        // Each status text view gets its matching image view as its tag.
        leftText.setTag(popupView.findViewById(R.id.image_left));
        rightText.setTag(popupView.findViewById(R.id.image_right));
        caseText.setTag(popupView.findViewById(R.id.image_case));

        final View chargingLayout = popupView.findViewById(R.id.layout_charging);
        ViewGroup.LayoutParams chargingLayoutParams = chargingLayout.getLayoutParams();
        chargingLayoutParams.height = AppUtils.percentOf(maxScreenWidth, 5.0f);
        chargingLayout.setLayoutParams(chargingLayoutParams);

        leftChargingImage = chargingLayout.findViewById(R.id.image_charging_left);
        rightChargingImage = chargingLayout.findViewById(R.id.image_charging_right);
        caseChargingImage = chargingLayout.findViewById(R.id.image_charging_case);
    }

    /**
     * Reads one snapshot, so left, case and right all come from the same sample. A level of -1
     * means no reading: the text is cleared and the flash hidden. The snapshot is then passed to
     * WidgetNotifier on every refresh, which is every 100 ms while showing.
     */
    private void updateBatteryLevels() {
        AppUtils.log("");
        titleText.setText(getDeviceTitle());

        int accentDarkColor;
        int accentDarkTransparentColor;
        // The low-battery colour is always red, with a 40% alpha copy used to tint the charging
        // icons.
        final int accentLightColor = ContextCompat.getColor(getContext(), R.color.colorAccentRed);
        final int accentLightTransparentColor = withAlpha(accentLightColor, 0.4f);

        final BatteryLevels batteryLevels = SampleHistory.snapshot();

        // Left
        if (batteryLevels.leftBattery != -1) {
            // A level of 35 or below counts as low and is drawn red. For example, 35 gives a red
            // "L  35%" and 36 gives the colorAccentDark colour.
            final boolean low = (batteryLevels.leftBattery <= 35);
            accentDarkColor = ContextCompat.getColor(getContext(),
                    (batteryLevels.leftBattery <= 35) ? R.color.colorAccentRed
                            : R.color.colorAccentDark);
            accentDarkTransparentColor = withAlpha(accentDarkColor, 0.4f);
            leftText.setTextColor((low) ? accentLightColor : accentDarkColor);
            leftText.setFadeText("L  " + batteryLevels.leftBattery + "%");
            leftChargingImage.setImageTintList(ColorStateList.valueOf((low) ? accentLightTransparentColor : accentDarkTransparentColor));
            leftChargingImage.setFlashVisibility(batteryLevels.isLeftCharging());
        } else {
            // Null clears the text when no reading exists for this part.
            leftText.setFadeText(null);
            leftChargingImage.setFlashVisibility(false);
        }

        // Case
        if (batteryLevels.caseBattery != -1) {
            final boolean low = (batteryLevels.caseBattery <= 35);
            accentDarkColor = ContextCompat.getColor(getContext(),
                    (batteryLevels.caseBattery <= 35) ? R.color.colorAccentRed
                            : R.color.colorAccentDark);
            accentDarkTransparentColor = withAlpha(accentDarkColor, 0.4f);
            caseText.setTextColor((low) ? accentLightColor : accentDarkColor);
            caseText.setFadeText(batteryLevels.caseBattery + "%");
            caseChargingImage.setImageTintList(ColorStateList.valueOf((low) ? accentLightTransparentColor : accentDarkTransparentColor));
            caseChargingImage.setFlashVisibility(batteryLevels.isCaseCharging());
        } else {
            caseText.setFadeText(null);
            caseChargingImage.setFlashVisibility(false);
        }

        // Right
        if (batteryLevels.rightBattery != -1) {
            final boolean low = (batteryLevels.rightBattery <= 35);
            accentDarkColor = ContextCompat.getColor(getContext(),
                    (batteryLevels.rightBattery <= 35) ? R.color.colorAccentRed
                            : R.color.colorAccentDark);
            accentDarkTransparentColor = withAlpha(accentDarkColor, 0.4f);
            rightText.setTextColor((low) ? accentLightColor : accentDarkColor);
            rightText.setFadeText(batteryLevels.rightBattery + "%  R");
            rightChargingImage.setImageTintList(ColorStateList.valueOf((low) ? accentLightTransparentColor : accentDarkTransparentColor));
            rightChargingImage.setFlashVisibility(batteryLevels.isRightCharging());
        } else {
            rightText.setFadeText(null);
            rightChargingImage.setFlashVisibility(false);
        }

        // Battery Widget update
        WidgetNotifier.sendBatteryState(batteryLevels);
    }

    /**
     * Field initialisers run after super(context) has stored the context, so getContext() is
     * already usable here. Both handlers post to the main thread.
     */
    private final Handler uiHandler = new Handler(getContext().getMainLooper());
    private final Handler counterHandler = new Handler(getContext().getMainLooper());

    /**
     * Posted 10 seconds after showing. It checks showing again, because hide may already have run.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (BatteryPopup.this.isShowing()) hide();
        }
    };

    /**
     * Does not set showing; show sets it before calling here, directly or through the poll.
     */
    private void showWithAnimation() {
        AppUtils.log("mShowing=" + BatteryPopup.this.showing);

        // Stops the wait poll, because this call may come from the poll itself or from show(true).
        counterHandler.removeCallbacksAndMessages(null);

        // Outside DEBUG, the panel starts pushed down by its full measured height. For a measured
        // height of 600 px, the bottom margin becomes -600.
        if (!ApplicationClass.DEBUG) {
            popupLayout.measure(0, 0);
            final int popupLayoutHeight = popupLayout.getMeasuredHeight();
            ViewGroup.MarginLayoutParams layoutPopupParams = (ViewGroup.MarginLayoutParams) popupLayout.getLayoutParams();
            layoutPopupParams.bottomMargin = popupLayoutHeight * -1;
            popupLayout.setLayoutParams(layoutPopupParams);
            AppUtils.log("layoutPopupParams.bottomMargin=" + layoutPopupParams.bottomMargin);
        }

        final int windowType;
        // TYPE_APPLICATION_OVERLAY is required from Android O. Older versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            windowType = WindowManager.LayoutParams.TYPE_PHONE;

        // Not focusable, so key input keeps going to the app underneath the overlay.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                windowType,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        windowManager.addView(popupView, params);

        if (!ApplicationClass.DEBUG) {
            // Posted so the animation starts on the main thread after the window has been added.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Starts from the negative margin set before addView and animates it to 0 over
                    // 250 ms, which slides the panel fully into view.
                    final int startValue = ((RelativeLayout.LayoutParams) popupLayout.getLayoutParams()).bottomMargin;
                    final int endValue = 0;

                    final ValueAnimator translateAnimator = ValueAnimator.ofInt(startValue, endValue);
                    translateAnimator.setDuration(250);
                    translateAnimator.setInterpolator(new LinearOutSlowInInterpolator());

                    translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            RelativeLayout.LayoutParams layoutPopupParams = (RelativeLayout.LayoutParams) popupLayout.getLayoutParams();
                            layoutPopupParams.bottomMargin = (Integer) animator.getAnimatedValue();
                            popupLayout.setLayoutParams(layoutPopupParams);
                        }
                    });

                    translateAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The tap listener is attached only after the slide-in ends, so taps
                            // during the animation do not dismiss the popup.
                            popupWindowLayout.setOnClickListener(dismissClickListener);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    translateAnimator.start();

                    // Called directly, so the first redraw happens now. It then repeats every 100
                    // ms.
                    refreshRunnable.run();
                }
            });
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshRunnable.run();
                }
            });
            // In DEBUG there is no animation, so the tap listener is attached at once.
            popupWindowLayout.setOnClickListener(dismissClickListener);
        }

        // Auto-dismiss timer. hide clears it with the other uiHandler callbacks.
        uiHandler.postDelayed(dismissRunnable, 10 * 1000L);
    }

    /**
     * Slides the panel down out of view and removes the window when the animation ends. It also
     * stops the battery scan if the main service exists.
     */
    public void hide() {
        AppUtils.log("mShowing=" + showing);

        // Cleared before the showing check, so a pending poll is stopped even on a repeated hide.
        counterHandler.removeCallbacksAndMessages(null);

        if (!isShowing()) return;
        showing = false;

        if (ApplicationClass.getMainService() != null) {
            ApplicationClass.getMainService().stopBatteryScan();
        }

        if (!ApplicationClass.DEBUG) {
            // The view is not attached when hide runs during the wait poll, so there is nothing to
            // animate or remove.
            if (popupView.isAttachedToWindow()) {
                final RelativeLayout.LayoutParams layoutPopupParams = (RelativeLayout.LayoutParams) popupLayout.getLayoutParams();
                // Uses the last measured height, so the panel ends exactly one height below its
                // shown position, matching the slide-in start.
                final int popupLayoutHeight = popupLayout.getMeasuredHeight();
                final int startValue = layoutPopupParams.bottomMargin;
                final int endValue = popupLayoutHeight * -1;

                final ValueAnimator translateAnimator = ValueAnimator.ofInt(startValue, endValue);
                translateAnimator.setDuration(200);
                translateAnimator.setInterpolator(new FastOutLinearInInterpolator());
                translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        RelativeLayout.LayoutParams layoutPopupParams = (RelativeLayout.LayoutParams) popupLayout.getLayoutParams();
                        layoutPopupParams.bottomMargin = (Integer) animator.getAnimatedValue();
                        popupLayout.setLayoutParams(layoutPopupParams);
                    }
                });

                translateAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view stays in the window until this 200 ms slide-out finishes.
                        windowManager.removeView(popupView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                translateAnimator.start();
            }
        } else {
            if (popupView.isAttachedToWindow()) {
                windowManager.removeView(popupView);
            }
        }

        // Drops the refresh loop, the dismiss timer and any animation start still posted.
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Can be called whenever levels change. The redraw is posted to the main thread and checks
     * showing again, since hide may run before it.
     */
    public void updateIfShowing() {
        if (!isShowing()) return;

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) updateBatteryLevels();
            }
        });
    }

    /**
     * Does nothing if already showing. true adds the popup at once; false waits up to about 30
     * seconds for battery levels first.
     */
    public void show(boolean immediately) {
        AppUtils.log("mShowing=" + showing);

        if (isShowing()) return;
        showing = true;

        if (immediately) {
            showWithAnimation();
        } else {
            countdown = 1500;
            // The first poll runs right away on the caller's thread. Later polls run on the main
            // thread through counterHandler.
            counterRunnable.run();
        }
    }
}
