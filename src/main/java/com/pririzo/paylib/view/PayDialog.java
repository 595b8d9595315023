/*
 * Shows one shared payment dialog whose square panel slides up from the bottom, lists payment
 * options once it has arrived, and slides back down before the dialog closes. showSinglePayDialog
 * reuses a static instance and stores the config and activity on it before show(), because
 * onCreate reads them. onCreate fills the labels, sizes the panel, starts the slide-in and
 * installs the outside-touch handler. Cancel, picking an item, or a touch outside the panel each
 * start the slide-out, whose end calls closeSinglePayDialog to dismiss and drop the instance.
 * isContinueClick turns off the outside-touch close once any of these has fired.
 */
package com.pririzo.paylib.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririzo.core.ResUtils;
import com.pririzo.paylib.PayItemInfo;
import com.pririzo.paylib.PaymentManager;

import java.util.List;

public class PayDialog extends Dialog {  
    /**
     * The one instance used by the static show and close methods; null means the next show builds
     * a new dialog and onCreate runs with the new config.
     */
    private static PayDialog dialog;
    private PayDialogConfig config;
    private Activity activity;
    private RelativeLayout payUi;
    private boolean isContinueClick;
    private int selectPayID;

    /**
     * config and activity must be assigned before show(), since onCreate reads config in
     * initPayDialog and pushShopItems hands activity to the adapter and to doPay.
     */
    public static void showSinglePayDialog(Activity context, PayDialogConfig config)
    {
    	if(dialog == null)
    	{
    		dialog =new PayDialog(context);
    	}
    	dialog.config = config;
    	dialog.activity = context;
    	dialog.show();
    }
    
    public static void closeSinglePayDialog()
    {
    	if(dialog != null)
    	{
    		dialog.dismiss();
    	}
    	
    	// Cleared even when no dialog existed, so the next showSinglePayDialog always starts from
    	// a fresh instance.
    	dialog =null;
    }
    
    public PayDialog(Context context) {  
        // The theme, like every layout and view id here, is looked up by name at runtime through
        // ResUtils.
        super(context,ResUtils.getResourseId(context, "style","PayDialog"));  
    }  
      
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
          
        // The order matters: initPayDialog sets the content view that initPayUi searches for
        // pay_ui, and the slide-in reads the panel size that initPayUi writes.
        initPayDialog();  
        initPayUi();  
        showPayUiAnimate();  
        setOutsidePayUiClick();  
        // Set last, so the outside-touch handler can close the panel only after setup is complete.
        isContinueClick=true;  
    }  
      
    private void initPayDialog()  
    {  
        // The layout is chosen per device class: the tablet layout on large screens, the phone
        // layout otherwise.
        setContentView(ResUtils.getResourseId(getContext(), "layout", isPad(getContext())?"zk_pay_ipad":"zk_pay"));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);  
          
        // Back presses and touches outside the window are off, so every close goes through
        // closePayUiAnimate and its slide-out.
        setCanceledOnTouchOutside(false);  
        setCancelable(false);  
          
        //pay_shop_name--TextView
        TextView tv = (TextView) findView("pay_shop_name");  
        if(tv!=null)
            tv.setText(config.getName());
        
        //pay_shop_price--TextView
        tv = (TextView) findView("pay_shop_price"); 
        if(tv!=null)
        {
        	// The config's price is shown after a currency sign; text size is 20 on tablets and 30
        	// on phones.
        	tv.setText("￥"+config.getPrice());  
        	if(isPad(getContext()))
        	{
        		tv.setTextSize(20);
        	}
        	else
        	{
        		tv.setTextSize(30);
        	}
        }
      //pay_payee--TextView
        tv = (TextView) findView("pay_payee");
        if(tv!=null)
        {
        	// Language id 1 gives the Chinese label; any other id gives English.
        	tv.setText(config.getLanguageId() == 1 ?"收款方":"Payee");
        }  
        
        tv = (TextView) findView("pay_payee_name");  
        if(tv!=null)
        { 	if(isPad(getContext()))
        	{
        		tv.setText("示例公司");
        		tv.setTextSize(16);
        	}
        	else
        	{
        		tv.setText("示例公司");
        		tv.setTextSize(14);
        	}
        } 
        
        Button btn = (Button) findView("pay_cancel");
        btn.setText(config.getLanguageId() == 1 ?"取消支付":"Cancel Payment");
        // Cancelling clears isContinueClick first, so a later outside touch cannot start a second
        // slide-out.
        btn.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				isContinueClick=false;  
		          
		        closePayUiAnimate();
			}
		});
    }  
      
    private void initPayUi()  
    {  
        // payUi is looked up once and cached; the animation and touch code return or read its
        // layout params through it.
        if (payUi == null)  
            payUi = (RelativeLayout) findView("pay_ui");
        Display display = getWindow().getWindowManager().getDefaultDisplay();  
        int width = 0;
        // Tablets take the long side of the screen (width in landscape, height otherwise) and
        // scale it by 750/1334; phones take the short side, so there the panel spans the narrow
        // edge.
        if(isPad(getContext()))
        {
        	if(isLandscape())
        	    width = display.getWidth();
        	else
        		width = display.getHeight();  
        	// 2048 gives ceil(750 * 2048 / 1334) = 1152, and 1024 gives 576.
        	width = (int) Math.ceil(750 * (width * 1.0f/1334));
        }
        else
        {
        	if(display.getWidth() > display.getHeight() )
        	{
        		width = display.getHeight();
        	}
        	else
        		width = display.getWidth();
        }
        	
         
        // The panel is made square: width and height get the same value, which the touch test and
        // both slides later read.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) payUi.getLayoutParams();  
        lp.width = width;  
        lp.height = width;  
        payUi.setLayoutParams(lp);  
    }  
    
    /**
     * Only ORIENTATION_LANDSCAPE returns true; portrait and undefined orientations both return
     * false.
     */
    public boolean isLandscape() {    
        Configuration configuration = this.getContext().getResources().getConfiguration(); 
     
        int orientation = configuration.orientation; //获取屏幕方向    
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {    
            return true;  
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {  
            return false;    
        }    
        return false;  
    } 
    
    private boolean isPad(Context context)
    {
    	// The screen-size constants ascend, so both the large and xlarge buckets count as a tablet
    	// here.
    	return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
      
    private void pushShopItems()  
    {
        ListView lv = (ListView) findView("pay_items");  
        if(lv!=null){
        	// The theme name is chosen by the same language id that is passed alongside it to
        	// PaymentManager.
        	String themeName = config.getLanguageId() == 1 ? "siyuanA":"siyuanB";
        	List<PayItemInfo> items = PaymentManager.getInstance().getPayItemInfoList(getContext(),config.getLanguageId(),themeName);
            // The adapter gets the activity, not the dialog context, for inflating rows and
            // loading fonts.
            lv.setAdapter(new PayItemAdapter(items,activity));
        }
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
      
            @Override  
            public void onItemClick(AdapterView<?> parent, View view,  
                                    int position, long id) {  
               
            	// id comes from PayItemAdapter.getItemId, so it is the PayItemInfo's own id rather
            	// than the row position; it goes back to -1 once doPay returns.
            	selectPayID = (int)id;
            	PaymentManager.getInstance().doPay(selectPayID, activity, config.getProductId(), config.getPayload(), config.callback);
            	selectPayID = -1;
                
                // A pick both starts the payment and slides the panel out; isContinueClick is
                // cleared so an outside touch adds no second close.
                closePayUiAnimate();  
                  
                isContinueClick=false;  
            }  
        });  
    }  
      
    private View findView(String name)  
    {  
        return findViewById(ResUtils.getResourseId(getContext(),"id", name));  
    }  
      
 //设置点击指定范围之外继续游戏  
    private void setOutsidePayUiClick()  
    {  
        // pay_ui_base is the full-window root, so touches anywhere outside the panel reach this
        // listener.
        RelativeLayout rl = (RelativeLayout) findViewById(ResUtils.getResourseId(getContext(),"id", "pay_ui_base"));  
        if(rl!=null){
        	rl.setOnTouchListener(new View.OnTouchListener() {  
      
                @Override  
                public boolean onTouch(View v, MotionEvent event) {  
                    // Both branches return true, so every touch on the root is consumed whether or
                    // not it closes the dialog.
                    if (isContinueClick) {  
                        if (event.getAction() == MotionEvent.ACTION_UP) {  
                              
                            Display display = getWindow().getWindowManager()  
                                    .getDefaultDisplay();  
                              
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) payUi.getLayoutParams();  
                              
                            // This assumes the panel is centred horizontally and sits on the
                            // bottom edge. For example, on a 1080x1920 display with a 1080 panel,
                            // x is 0 and y is 840, so an ACTION_UP above y=840 closes the dialog.
                            int payUiXPosition = (display.getWidth() - lp.width)  
                                    / 2;  
                            int payUiYPosition = display.getHeight()  
                                    - lp.height;  
                              
                            if ((event.getX() < payUiXPosition)  
                                    || (event.getX() > (payUiXPosition + lp.width))  
                                    || (event.getY() < payUiYPosition)) {  
                                  
                                closePayUiAnimate();  
                                  
                                isContinueClick=false;  
                            }  
                        }  
                        return true;  
                    }  
                    return true;  
                }  
            });  
        } 
    }  
      
 //显示支付UI动画  
    private void showPayUiAnimate()  
    {  
        // With no pay_ui view there is no slide, and pushShopItems, which runs when the slide
        // ends, never runs either.
        if (payUi==null)  
            return;  
      
        Display display = getWindow().getWindowManager().getDefaultDisplay();  
        int height = 0;  
        // The start offset is the short side of the display. On a 1080x1920 phone with a 1080
        // panel, the slide runs from 1080 to 0 px below the panel's laid-out position.
        if(display.getWidth() > display.getHeight() )
        {
        	height = display.getHeight();
        }
        else
        	height = display.getWidth();
        
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) payUi.getLayoutParams();  
        
        TranslateAnimation slideIn = new TranslateAnimation(  
                0f, 0f, height, height - lp.height);  
        
        // Both slides last 200 ms.
        slideIn.setDuration(200);  
      
        slideIn.setAnimationListener(new Animation.AnimationListener() {  
              
            @Override  
            public void onAnimationStart(Animation animation) {  
            }  
              
            @Override  
            public void onAnimationRepeat(Animation animation) {  
            }  
              
            @Override  
            public void onAnimationEnd(Animation animation) {  
                // The list is filled only when the slide-in ends, so no item can be picked while
                // the panel is still moving.
                pushShopItems();  
            }  
        });  
      
        payUi.startAnimation(slideIn);    
    }  
      
 //关闭支付UI动画  
    private void closePayUiAnimate()  
    {  
        if (payUi==null)  
            return;  
      
        Display display = getWindow().getWindowManager().getDefaultDisplay();  
        int height = 0;  
        if(display.getWidth() > display.getHeight() )
        {
        	height = display.getHeight();
        }
        else
        	height = display.getWidth();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) payUi.getLayoutParams();  
        // This mirrors the slide-in: it runs from height minus panel height down to height, the
        // same 1080-px drop in the phone example.
        TranslateAnimation slideOut = new TranslateAnimation(  
                0f, 0f, height - lp.height, height);  
  
        slideOut.setDuration(200);  
        slideOut.setAnimationListener(new Animation.AnimationListener() {  
  
            @Override  
            public void onAnimationStart(Animation animation) {  
            }  
  
            @Override  
            public void onAnimationRepeat(Animation animation) {  
            }  
  
            @Override  
            public void onAnimationEnd(Animation animation) {	  
            	// The dismiss waits for the slide to end so the panel stays visible while it
            	// leaves; it also nulls the static instance.
            	closeSinglePayDialog();
            }  
        });  
  
        payUi.startAnimation(slideOut);   
    }  
  
}
