/*
 * Shows a list of recommended apps taken from the AppConnect ad list. Each row has an icon, a
 * name, a text and a download button that calls downloadAd, and tapping a row reports a click
 * through clickAd. A header button opens the offer wall, and a config value decides whether that
 * button is shown. When the ad list is null or empty, an empty-state layout replaces the list.
 * onPause and onResume are passed on to AppConfig.
 */
package cn.jalmevex.qingdaofu.activity.appmgr;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jalmevex.qingdaofu.R;
import cn.jalmevex.qingdaofu.service.CommonService;
import cn.jalmevex.qingdaofu.util.AdConfig;
import cn.jalmevex.qingdaofu.util.AppConfig;
import cn.jalmevex.qingdaofu.util.ViewUtil;
import cn.dravimex.apps.AdInfo;
import cn.dravimex.apps.AppConnect;

import java.util.List;

public class AppRecommendActivity extends Activity{
	private LinearLayout header_menu_layout;
	private Button header_right_button;
	private ListView app_listview;
	private LinearLayout nothing_app_layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appmgr_recommend);
		CommonService.goBack(this, R.string.app_recommend);
		header_menu_layout=(LinearLayout)findViewById(R.id.header_menu_layout);
		header_menu_layout.setVisibility(View.VISIBLE);
		ImageButton main_menu=(ImageButton)findViewById(R.id.main_menu);
		main_menu.setVisibility(View.GONE);
		header_right_button=(Button)findViewById(R.id.header_right_button);
		header_right_button.setText(getString(R.string.more_text));
		// The "adwall_more" config value defaults to "1", which shows the more button, while a
		// value such as "0" hides it; the click handler is attached either way.
		String adwall_more=AppConfig.getConfigParams(this, "adwall_more", "1");
		System.out.println("-----adwall_more----------->>>"+adwall_more);
		if("1".endsWith(adwall_more)){
			header_right_button.setVisibility(View.VISIBLE);
		}else{
			header_right_button.setVisibility(View.GONE);
		}
		header_right_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AdConfig.showOfferWall(AppRecommendActivity.this);
			}
		});
		
		app_listview=(ListView)findViewById(R.id.app_listview);
		ViewUtil.addFooterView(this, app_listview);
		
		nothing_app_layout=(LinearLayout)findViewById(R.id.nothing_app_layout);
		getListView();
	}
	
	/**
	 * Fetches the ad list once, on the UI thread. A null list and an empty list both take the
	 * empty-state branch. The list is final so the item listener can look up the ad by its row
	 * position.
	 */
	private void getListView() {
		final List<AdInfo> list = AppConnect.getInstance(this).getAdInfoList();
		if (list != null&&list.size()>0) {
			app_listview.setAdapter(new AppRecommendAdapter(this, list));
			app_listview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// A row tap only reports the click; downloading is left to each row's own
					// button.
					AppConnect.getInstance(AppRecommendActivity.this).clickAd(list.get(position).getAdId());
				}
			});
		}else{
			app_listview.setVisibility(View.GONE);
			nothing_app_layout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Binds each AdInfo in the list it was given to a row, by position.
	 */
	public class AppRecommendAdapter extends BaseAdapter{
		private Context mContext;
		private LayoutInflater mInflater;
		private List<AdInfo> list;
		
		public AppRecommendAdapter(Context context,  List<AdInfo> list){
			this.mContext=context;
			mInflater=LayoutInflater.from(context);
			this.list=list;
		}
		
		private AdInfo getAdInfo(int i) {  
        	return list.get(i);  
    	} 	
		
		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its child views are looked up once, then stored as the
			// tag; a recycled row reuses that holder.
			if(convertView==null){
				holder=new ViewHolder();
				convertView = mInflater.inflate(R.layout.appmgr_recommend_item, null);
				holder.app_icon_imageview=(ImageView)convertView.findViewById(R.id.app_icon_imageview);
				holder.app_name_textview=(TextView)convertView.findViewById(R.id.app_name_textview);
				holder.app_info_textview=(TextView)convertView.findViewById(R.id.app_info_textview);
				holder.item_download_btn=(Button)convertView.findViewById(R.id.item_download_btn);
                convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			final AdInfo adInfo=getAdInfo(position);
			holder.app_icon_imageview.setImageBitmap(adInfo.getAdIcon());
			holder.app_name_textview.setText(adInfo.getAdName());
			holder.app_info_textview.setText(adInfo.getAdText());
			// The listener is replaced on every bind, so a recycled row's button downloads the ad
			// now shown in it and not the one it held before.
			holder.item_download_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AppConnect.getInstance(mContext).downloadAd(adInfo.getAdId());
				}
			});
			return convertView;
		}
	}
	
	public class ViewHolder{
		  public ImageView app_icon_imageview;
		  public TextView app_name_textview;
		  public TextView app_info_textview;
		  public Button item_download_btn;
	}
	
	/**
	 * Both lifecycle callbacks are passed on to AppConfig.
	 */
	@Override
	public void onPause() {
		super.onPause();
		AppConfig.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		AppConfig.onResume(this);
	}
}
