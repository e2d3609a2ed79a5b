package cn.jalmevex.qingdaofu.view;

import cn.dravimex.apps.OffersWebView;

/**
 * 广告视图
 */
public class QingdaofuAdView extends OffersWebView {
}
