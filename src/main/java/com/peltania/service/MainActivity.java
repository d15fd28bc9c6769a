/*
 * Launcher screen: shows activity_main and starts the phone service through PhoneService.start on
 * each create.
 */
package com.peltania.service;

import android.app.Activity;
import android.os.Bundle;

import com.peltania.phone.PhoneService;

/**
 * 启动页：显示主布局并拉起电话前台服务。
 */
public class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    PhoneService.start(this);
  }
}
