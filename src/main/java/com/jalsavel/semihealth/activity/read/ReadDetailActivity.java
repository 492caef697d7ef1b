/*
 * Shows one health-reading item in a WebView and keeps the action bar's reply count and favour
 * icon in step with the item map `data`. onCreate reads the logged-in user id, builds the view,
 * then loads the item's page and posts a read-count hit. Action bar clicks open the share dialog,
 * send a favour request whose response rewrites "readFavours", or open the reply list for a
 * result. A result code of 100 replaces `data`, other results are routed to the Umeng SSO
 * handlers, and going back returns `data` with result code 400.
 */
package com.jalsavel.semihealth.activity.read;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSDialogShare;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.MailShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 *  描述： 健康说详细信息
 */
public class ReadDetailActivity extends BaseActivity {
    private WebView webView;
    private String myId;
    /**
     * The one Umeng service instance used by configShareContent, doShare and the SSO path in
     * onActivityResult. Every share overwrites the media set on it.
     */
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");//友盟分享
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_detail);
        // Read before initView because resetActionbarView compares this id against the favour
        // list.
        myId= LocalFileImpl.getInstance().getLoginUserId(context);
        initView();
        initData();
    }
    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        webView =((WebView)findViewById(R.id.webView));
        KSUIUtil.initWebView(webView);
        // Both overrides only call super. Setting any client keeps page links loading inside this
        // WebView instead of going to a browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        // Draws the counts already in `data` as soon as the views exist, before any network reply
        // arrives.
        resetActionbarView();
    }

    private void initData() {
        configSharePlatforms();//设置分享平台
        String content = KSStringUtil.getString(data.get("content"));
        // getHtmlUrl turns the "content" field into the page address. configShareContent derives
        // the share target URL the same way, so both point at the same page.
        webView.loadUrl(KSStringUtil.getHtmlUrl(content));
        requestHttp();
    }

    private void requestHttp() {
        // When offline the hit is skipped. The null handler means the response is never read.
        if (KSUIUtil.isNetworkConnected(context)) {
            RequestParams params=new RequestParams();
            params.put("id", KSStringUtil.getString(data.get("id")));
            KSHttp.post("/tongue/read/addReadTimes.htm", params, null);
        }
    }

    @Override
    public void actionBarClick(View view) {
        switch (view.getId()) {
            case R.id.barItemRight :
                //分享
                doShare();
                break;
            case R.id.textFavour :
                doHttpReadFavour();
                break;
            case R.id.textReply :
                //评论列表
                KSUIUtil.openActivityForResult(context,data,ReadDetailReplyActivity.class);
                break;
            default :
                super.actionBarClick(view);
                break;
        }

    }

    private void doHttpReadFavour() {
        // The request is sent only when notNetwork() reports false.
        if(!notNetwork()){
            RequestParams params=new RequestParams();
            params.put("userId", myId);
            params.put("id", KSStringUtil.getString(data.get("id")));
            KSHttp.post("/tongue/read/doFavoursRead.htm", params, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                    super.onSuccess(statusCode, headers, object);
                    try {
                        KSLog.print("健康说==点赞 object:"+object);
                        Map<String, Object>  map= KSJson.toMap(object);
                        int statusCode2 = KSStringUtil.getInt(map.get("statusCode"));
                        // Only a statusCode of 8 in the response body is applied. Its "result"
                        // string is the updated favour list, stored in `data` so the redraw and
                        // the map returned in doBack both reflect it. Other codes, and any parse
                        // exception caught below, leave the screen unchanged.
                        if(statusCode2==8){
                            //返回点赞好友ID结果
                            String favours = KSStringUtil.getString(map.get("result"));
                            data.put("readFavours",favours);
                            resetActionbarView();
                        }
                    } catch (Exception e) {
                    }
                }

            });
        }
    }

    private void resetActionbarView() {

        TextView textReply = ((TextView) findViewById(R.id.textReply));
        TextView textFavour = ((TextView) findViewById(R.id.textFavour));
         // string2List splits the stored favours string into ids, and the list's size is the
         // displayed count. For example, three ids show "3".
         int replys=KSStringUtil.getInt(data.get("readReplys"));
         String favours=KSStringUtil.getString(data.get("readFavours"));
        textReply.setText(""+replys);
        textFavour.setText(""+KSStringUtil.string2List(favours).size());
        // 按ID逐个比较，避免子串误判
        if(KSStringUtil.string2List(favours).contains(myId)){
            //已经点赞过了   实心
            Drawable dr= context.getResources().getDrawable(R.drawable.abc_favour_on);
            // setCompoundDrawables uses the drawable's own bounds, so without this call the icon
            // would have zero size and not appear.
            dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
            textFavour.setCompoundDrawables(dr,null,null,null);
        }else {
            //空心
            Drawable dr= context.getResources().getDrawable(R.drawable.abc_favour_off);
            dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
            textFavour.setCompoundDrawables(dr,null,null,null);
        }
    }
    //--------------------分享--------------------------
    private void doShare() {

        // Share content is built only after a platform is chosen, so it reads `data` as it is at
        // that moment, including updates from the reply screen.
        final KSDialogShare shareDialog = new KSDialogShare(context,"") {
            @Override
            public void doConfirm(SHARE_MEDIA platform,String value) {
                super.doConfirm(platform,value);
                KSLog.print(TAG, "分享 platform:" + platform + "  value:" + value);
                configShareContent(platform);//设置分享内容
                // Sends straight to the chosen platform with the content just set, without opening
                // another platform picker.
                mController.directShare(context, platform, null);
            }
        };
        shareDialog.show();
    }
    @SuppressWarnings("deprecation")
    private void configShareContent(SHARE_MEDIA platform) {
        // All platforms share these four values: image URL, title, the "remark" text as body, and
        // the page URL.
        String image=KSStringUtil.getImageUrl(KSStringUtil.getString(data.get("image")));
        String title=KSStringUtil.getString(data.get("title"));
        String content=KSStringUtil.getString(data.get("remark"));
        String url=KSStringUtil.getHtmlUrl(KSStringUtil.getString(data.get("content")));
        // The SSO handlers are registered again on every share so that onActivityResult can look
        // them up by request code when a Sina or Tencent login returns.
        mController.getConfig().setSsoHandler(new SinaSsoHandler());//设置新浪SSO handler
        mController.getConfig().setSsoHandler(new TencentWBSsoHandler());//设置腾讯微博SSO handler
        //设置QQ分享内容
        QQShareContent qqShareContent = new QQShareContent();
        qqShareContent.setShareImage(new UMImage(context, image));
        qqShareContent.setTitle(title);
        qqShareContent.setShareContent(content);
        qqShareContent.setTargetUrl(url);
        mController.setShareMedia(qqShareContent);
        //设置QQ空间分享内容
        QZoneShareContent qzone = new QZoneShareContent();
        qzone.setShareImage(new UMImage(context, image));
        qzone.setTitle(title);
        qzone.setShareContent(content);
        qzone.setTargetUrl(url);
        mController.setShareMedia(qzone);
        //设置微信好友分享内容
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        //设置分享图片
        weixinContent.setShareImage(new UMImage(context, image));
        //设置title
        weixinContent.setTitle(title);
        //设置分享内容
        weixinContent.setShareContent(content);
        //设置分享内容跳转URL
        weixinContent.setTargetUrl(url);
        mController.setShareMedia(weixinContent);
        //设置微信朋友圈分享内容
        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setShareImage(new UMImage(context, image));
        //设置朋友圈title
        circleMedia.setTitle("【健康说】" + content);
        circleMedia.setShareContent("【健康说】" + content);
        circleMedia.setTargetUrl(url);
        mController.setShareMedia(circleMedia);
        //设置新浪微博分享内容
        SinaShareContent sinaContent = new SinaShareContent();
        sinaContent.setShareImage(new UMImage(context, image));
        sinaContent.setTitle(title);
        //设置分享内容
        sinaContent.setShareContent(content+url);
        //设置点击标题时的跳转链接
        sinaContent.setTargetUrl(url);
        mController.setShareMedia(sinaContent);
        //  设置短信分享内容
        SmsShareContent msg = new SmsShareContent();
        msg.setShareImage(new UMImage(context, image));
        msg.setShareContent(content);
        mController.setShareMedia(msg);
        //设置邮件分享内容
        MailShareContent mail = new MailShareContent();
        mail.setShareImage(new UMImage(context, image));
        mail.setTitle(title);
        mail.setShareContent(content);
        mController.setShareMedia(mail);
    }
    //-----------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data2) {
        super.onActivityResult(requestCode, resultCode, data2);
        try {
            // A result code of 100 is expected to carry the updated item map as a Serializable
            // extra named "data".
            if(resultCode== 100) {
                Map<String, Object> readMap = (Map<String, Object>) data2.getSerializableExtra("data");
                if (readMap != null) {
                    // Replacing the whole map means later favour requests, shares and the back
                    // result all use the returned values.
                    this.data = readMap;
                    resetActionbarView();
                }
            }else {
                // Any other result is treated as an SSO callback: the handler registered for that
                // request code finishes the login, and with no handler nothing happens.
                UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
                if (ssoHandler != null) {
                    ssoHandler.authorizeCallBack(requestCode, resultCode, data2);
                }
            }
        }catch (Exception e){
            // Failures such as a null intent or a wrong extra type are logged and otherwise
            // ignored.
            KSLog.printException("onActivityResult出错", e);
        }

    }
    @Override
    public void doBack() {
        // Hands the current map, with any favour or reply changes, back with result code 400
        // before the base back handling runs.
        KSUIUtil.finishActivityForResult(context,data,400);
        super.doBack();
    }
}
