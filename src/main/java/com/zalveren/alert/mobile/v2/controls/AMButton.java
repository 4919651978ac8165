/*
 * Push button control loaded from XML. Load passes every attribute except BackColor to
 * setAttribute and keeps the command from an OnClick child. onCreate builds a Button placed and
 * sized from the scaled position and size. Clicks hand that command to the control click listener.
 */
package com.zalveren.alert.mobile.v2.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.controls.commands.AMCommand;
import com.zalveren.alert.mobile.v2.controls.enums.TextAlignment;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AMButton extends AMTextControl implements OnClickListener {

	public AMCommand getOnClickCommand() {
		return mOnClickCommand;
	}

	public AMButton()
	{
		mTextAlignment = TextAlignment.Center;
	}

	/**
	 * Stays null without a loadable OnClick child, and then clicks do nothing.
	 */
	private AMCommand mOnClickCommand;
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreate(Context ctx, double scaleX, double scaleY) {
		
		Button btn = new Button(ctx);
		super.setCommonProperties(btn, scaleX, scaleY);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT, 
			FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        param.leftMargin = CalculateScale(this.mXPos, scaleX);
        param.topMargin = CalculateScale(this.mYPos, scaleY);
		// A width or height of 0 falls back to 30 before scaling, and the height is scaled by 1.4
		// times scaleY.
		param.width = CalculateScale(this.mWidth != 0 ? this.mWidth : 30, scaleX);
		param.height = CalculateScale(this.mHeight != 0 ? this.mHeight : 30, scaleY * 1.4);
		btn.setLayoutParams(param);
		btn.setOnClickListener(this);
        // The fixed drawable sets the button background, and Load never passes a BackColor
        // attribute on.
        btn.setBackgroundResource(R.drawable.btn_default);
		return btn;
	}

	@Override
	public void onClick(View v) {
		// Both a listener and a command must be set or the click is ignored.
		if (mOnControlClickListener != null && mOnClickCommand != null) 
			mOnControlClickListener.onControlClick(this, mOnClickCommand);
	}
	
	public static AMButton Load(Node node)
    {
		if (node != null)
        {
			AMButton btn = new AMButton();
            NamedNodeMap attributes = node.getAttributes();
			Node attr;
			if (attributes != null && attributes.getLength() > 0)
			{
				for(int i = 0; i < attributes.getLength(); i++)
                {
					attr = attributes.item(i);
                    if (!attr.getNodeName().equalsIgnoreCase("BackColor"))
                        setAttribute(btn, attr);
				}
			}
			NodeList childNodes = node.getChildNodes();
			if (childNodes != null && childNodes.getLength() > 0) {
				for(int i = 0; i < childNodes.getLength(); i++) {
					attr = childNodes.item(i);
					// A later OnClick child with a loadable command replaces an earlier one, and a
					// child that yields null keeps the previous command.
					if (attr.getNodeName().equalsIgnoreCase("OnClick"))
					{
						AMCommand cmd = AMCommand.Load(attr);
						if (cmd != null)
							btn.mOnClickCommand = cmd;
					}
				}
			}
			return btn;
		}
        else return null;
	}
}
