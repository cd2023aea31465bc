/*
 * A compound view that inflates a yes block and a no block and records which one is chosen as an
 * int state. A click on either block calls setState, which gives the chosen block a solid orange
 * background and the other a border drawable. With no choice, both blocks are orange. The padding
 * read from the yes block in init is reused for both blocks on every state change, so init must
 * run before setState.
 */
package ru.pelberia.decider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class YesNoControl extends LinearLayout {
	public static final int STATE_NONE = 0;
	public static final int STATE_YES = 1;
	public static final int STATE_NO = 2;
	/**
	 * init never calls setState, so the blocks keep the layout's own look until setState is first
	 * called.
	 */
	private int mState = STATE_NONE;
	private int topPadding;
	private int leftPadding;

	public YesNoControl(Context context) {
		super(context);
		init(context);
	}

	public YesNoControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	public YesNoControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.yes_no_control, this, true);
		// In the layout editor preview this is skipped, so no listeners, font or padding changes
		// apply there.
		if(!isInEditMode()) {
			View yesBlock = findViewById(R.id.yes_block);
			topPadding = yesBlock.getPaddingTop();
			leftPadding = yesBlock.getPaddingLeft();
			// The left value is also used for the right and the top value for the bottom, so the
			// padding is symmetric.
			yesBlock.setPadding(leftPadding, topPadding, leftPadding, topPadding);
			yesBlock.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setState(STATE_YES);
				}
			});
			View noBlock = findViewById(R.id.no_block);
			// The no block takes the yes block's padding, not its own.
			noBlock.setPadding(leftPadding, topPadding, leftPadding, topPadding);
			noBlock.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setState(STATE_NO);
				}
			});
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), "terminator_cyr_v4.ttf");
			TextView yesText = (TextView) findViewById(R.id.yes_text);
			yesText.setTypeface(typeface);
			TextView noText = (TextView) findViewById(R.id.no_text);
			noText.setTypeface(typeface);
		}
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
		// Any other value is still stored and returned by getState, but neither block changes. For
		// example, after setState(3) both blocks keep their previous backgrounds.
		switch (mState) {
			case STATE_NONE:
				setButtonState(true, R.id.yes_block, R.id.yes_image, R.id.yes_text);
				setButtonState(true, R.id.no_block, R.id.no_image, R.id.no_text);
				break;
			case STATE_YES:
				setButtonState(true, R.id.yes_block, R.id.yes_image, R.id.yes_text);
				setButtonState(false, R.id.no_block, R.id.no_image, R.id.no_text);
				break;
			case STATE_NO:
				setButtonState(false, R.id.yes_block, R.id.yes_image, R.id.yes_text);
				setButtonState(true, R.id.no_block, R.id.no_image, R.id.no_text);
				break;
		}
	}

	/**
	 * When state is true, the block is highlighted with opaque orange; when false, it gets the
	 * border drawable.
	 */
	private void setButtonState(boolean state, int block, int image, int text) {
		View blockView = findViewById(block);
		if(state) {
			blockView.setBackgroundColor(Color.argb(255, 255, 133, 30));
		} else {
			blockView.setBackgroundResource(R.drawable.yes_no_control_button_border);
		}
		// Changing the background resets padding, so restore it
		blockView.setPadding(leftPadding, topPadding, leftPadding, topPadding);
	}
}
