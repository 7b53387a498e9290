/*
 * Draws an on/off switch from the tc_on and tc_off bitmaps and lets the user flip it by tapping,
 * dragging or calling setToggle. The view registers itself as its own touch and click listener:
 * onTouch moves the knob offset during a drag and may flip the state on release, then onClick
 * flips it for a plain tap. Every flip snaps buttonLeftX to 0 (off) or width - height (on),
 * notifies the listener and invalidates, so onDraw composites both images into a pill shape.
 */
package com.tc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tc.yuanshi.km.R;

/**
 * 自定义Toggle Button
 * 
 */
public class TCToggleButton extends View implements View.OnTouchListener,
		View.OnClickListener {
	/**
	 * Toggle状态改变的监听事件
	 * 
	 */
	public interface TCToggleChangedListner {
		/**
		 * 用于监听状态改变.<br>
		 * <ul>
		 * <li>1.当Toggle的状态改变，调用此方法。</li>
		 * <li>2.当初始化Toggle的状态时，即使状态为关，也会进行一次调用。</li>
		 * <li>3.当引起toggle状态发生变化时，会进行调用。</li>
		 * </ul>
		 * 
		 * @param isOnOrOff
		 *            true:开，false:关
		 * @param isButtonClicked
		 *            true:点击按钮引起的toggle状态发生改变，false:不是由按钮点击引起的，开发者手动的调用setToggle()方法。
		 */
		public void onCheckedChanged(boolean isOnOrOff, boolean isButtonClicked);
	}

	private Bitmap onBitmap, offBitmap;
	private Paint paint;
	private int width; // 背景图片的宽度
	private int height; // 背景图片的高度
	/**
	 * startX is the touch x at ACTION_DOWN and currentX the latest touch x. buttonLeftX is the
	 * knob offset in pixels, kept within 0..width - height.
	 */
	private float startX, buttonLeftX, currentX;
	/**
	 * After ACTION_UP, isSliding stays true only when the drag itself flipped the state, which
	 * tells onClick to skip its own flip.
	 */
	private Boolean onOrOff, isSliding;

	private TCToggleChangedListner toggleChangedListner;

	private void init() {
		offBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.tc_off);
		onBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tc_on);
		width = offBitmap.getWidth();
		height = offBitmap.getHeight();
		buttonLeftX = 0f;
		startX = 0f;
		currentX = 0f;
		onOrOff = false;
		isSliding = false; // 记录用户是否在滑动Button
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);

		setOnTouchListener(this);
		setOnClickListener(this);
	}

	/**
	 * 在代码中调用此方法可以直接改变Toggle的状态.<br>
	 * <br>
	 * 
	 * @param onOrOff
	 *            true:开，false:关
	 * @return void
	 */
	public void setToggle(boolean onOrOff) {
		// The listener is told before the knob moves, with false as its second argument to mark a
		// change made from code.
		this.onOrOff = onOrOff;
		if (toggleChangedListner != null) {
			toggleChangedListner.onCheckedChanged(this.onOrOff, false);
		}
		if (this.onOrOff) {
			buttonLeftX = width - height;
		} else {
			buttonLeftX = 0;
		}
		invalidate();
	}

	/** 设置监听方法 */
	public void setOnTCToggleChangedListner(
			TCToggleChangedListner tcOnToggleChangedListner) {
		toggleChangedListner = tcOnToggleChangedListner;
	}

	/**
	 * 获取当前Toggle的状态.<br>
	 * 
	 * @return 返回当前toggle的状态 。<br>
	 *         true: 开 <br>
	 *         false: 关
	 */
	public boolean isChecked() {
		return onOrOff;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure specs are ignored, so the view is always exactly the size of the off bitmap.
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bottomBitmap = offBitmap, topBitmap = onBitmap;

		// Both images are painted offscreen, shifted together by buttonLeftX, and the off image,
		// drawn last, covers x from buttonLeftX rightward. For example, with width 100, height 40
		// and buttonLeftX 60, x 0..60 shows the on image and x 60..100 shows the first 40 pixels
		// of the off image.
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bmp);
		cv.drawBitmap(topBitmap, height - width + this.buttonLeftX, 0, paint);
		cv.drawBitmap(bottomBitmap, buttonLeftX, 0, paint);

		BitmapShader bs = new BitmapShader(bmp, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		// The path forms a pill: a half circle of diameter height at each end, joined by straight
		// top and bottom edges. Used as the shape filled by the composite shader, it cuts off the
		// square corners.
		Path path = new Path();
		path.arcTo(new RectF(0, 0, height, height), -90, -180);
		path.lineTo(width - height / 2, height);
		path.arcTo(new RectF(width - height, 0, width, height), 90, -180);
		path.lineTo(height / 2, 0);
		path.close();
		ShapeDrawable sd = new ShapeDrawable(new PathShape(path, width, height));
		sd.getPaint().setShader(bs);
		sd.setBounds(0, 0, width, height);
		sd.draw(canvas);

		super.onDraw(canvas);
	}

	@Override
	public void onClick(View v) {
		// A tap that follows a drag which already flipped the state is skipped. isSliding is then
		// reset for the next gesture.
		if (!isSliding) {
			onOrOff = !onOrOff;
			if (toggleChangedListner != null) {
				toggleChangedListner.onCheckedChanged(onOrOff, true);
			}
			if (onOrOff) {
				buttonLeftX = width - height;
			} else {
				buttonLeftX = 0;
			}
			invalidate();
		}
		isSliding = false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		currentX = event.getX();
		// 得到动作
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			startX = currentX;
			if (onOrOff) {
				buttonLeftX = width - height;
			} else {
				buttonLeftX = 0;
			}
			isSliding = true;
			break; // 用户按下
		}
		case MotionEvent.ACTION_UP: {
			// A release flips the state only when the finger moved more than width / 2 (integer
			// division), for example more than 50 px when the width is 100. Otherwise the knob
			// snaps back.
			if (Math.abs(currentX - startX) > width / 2) {
				onOrOff = !onOrOff;
				if (toggleChangedListner != null) {
					toggleChangedListner.onCheckedChanged(onOrOff, true);
				}
			}
			if (onOrOff) {
				buttonLeftX = width - height;
			} else {
				buttonLeftX = 0;
			}
			// A drag that flipped the state stays marked as sliding, so the click that follows it
			// is ignored.
			isSliding = Math.abs(currentX - startX) > width / 2;
			break; // 用户松开
		}
		case MotionEvent.ACTION_MOVE: {
			// The knob follows the finger from where it was at ACTION_DOWN.
			float newButtonLeftX = currentX - startX + (onOrOff ? width - height : 0);
			// The knob moves only when the new offset lands on a different whole pixel within
			// 0..width - height; otherwise the method returns without redrawing. For example, with
			// width 100, height 40, state on, a touch down at 80 and a move to 70, the offset is
			// 70 - 80 + 60 = 50.
			if ((int) newButtonLeftX != (int) buttonLeftX
					&& newButtonLeftX >= 0
					&& newButtonLeftX <= width - height) {
				buttonLeftX = newButtonLeftX;
			} else {
				return false;
			}
			break;
		}
		// 用户移动
		}
		invalidate();
		// Returning false leaves the event to View's own handling, which is what makes onClick run
		// after ACTION_UP.
		return false;
	}

	public TCToggleButton(Context context) {
		super(context);
		init();
	}

	public TCToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TCToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
}
