/*
 * A weather banner that fills seven text views from a map of weather values. setData only stores
 * the map; resetData stores it and redraws at once. initData draws only when both the map and the
 * view exist, so data set before the view is created is drawn later by onActivityCreated. The
 * temperature is cut out of the "date" text, and the PM2.5 number is mapped to an air-quality
 * label.
 */
package com.jalsavel.semihealth.fragment;

import android.os.Bundle;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSStringUtil;

import java.util.Map;

public class BannerWeatherFragment extends BaseFragment{

    private Map<String, Object> data;

    public BannerWeatherFragment(){
        resId = R.layout.fragment_banner_weather;
    }

    public void setData(Map<String, Object> data) {
       this.data = data;
    }

    /**
     * Safe to call before the view exists: initData then does nothing, and onActivityCreated draws
     * it later.
     */
    public void resetData(Map<String, Object> data) {
        this.data = data;
        initData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
        initData();
    }

    private void initView() {

    }

    private void initData() {
        if(data != null && getView() != null){
            TextView textCity = (TextView)getView().findViewById(R.id.textCity);
            TextView textTemperature = (TextView)getView().findViewById(R.id.textTemperature);
            TextView textWeather = (TextView)getView().findViewById(R.id.textWeather);
            TextView textPM25 = (TextView)getView().findViewById(R.id.textPM25);
            TextView textBreath = (TextView)getView().findViewById(R.id.textBreath);
            TextView textWind = (TextView)getView().findViewById(R.id.textWind);
            TextView textDesc = (TextView)getView().findViewById(R.id.textDesc);

            String currentCity = KSStringUtil.getString(data.get("currentCity"));
            String temperature = KSStringUtil.getString(data.get("date"));
            // Takes the text after the full-width colon and drops its last two characters, e.g.
            // "实时：25℃)" gives start 3 and end 5, so "25". Without a colon start is 0, and Math.max
            // keeps the end no smaller than start, so a short string yields "".
            int start = temperature.indexOf("：")+1;
            temperature = temperature.substring(start, Math.max(start, temperature.length()-2));
            int pm25 = KSStringUtil.getInt(data.get("pm25"));
            String breath = "";
            // Bands are exclusive at the lower bound, e.g. 120 falls in the >100 band, while
            // exactly 100 falls in the >50 band.
            if(pm25>300){
                breath = "严重污染";
            }else  if(pm25>200){
                breath = "重度污染";
            }else  if(pm25>150){
                breath = "中度污染";
            }else  if(pm25>100){
                breath = "轻度污染";
            }else  if(pm25>50){
                breath = "良";
            }else{
                breath = "优";
            }
            String weather = KSStringUtil.getString(data.get("weather"));
            String wind = KSStringUtil.getString(data.get("wind"));
            // The title and the index value are joined with a colon.
            String desc = KSStringUtil.getString(data.get("title")) + ":"
                    +KSStringUtil.getString(data.get("zs"));

            textCity.setText(currentCity);
            textTemperature.setText(temperature);
            textWeather.setText(weather);
            textPM25.setText("PM2.5  "+pm25+".μg/m3");
            textBreath.setText("空气质量:"+breath);
            textWind.setText(wind);
            textDesc.setText(desc);

        }
    }
}
