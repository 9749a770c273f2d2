/*
 * Shows the last screen of the device update flow. It inflates device_update_frag2 and installs
 * its toolbar as the host activity's action bar with an up arrow. It fills in the update title and
 * the display name of the host's m_devNode, and sends both the arrow and the OK button to the
 * activity's back handling. One static instance is shared through getInstance until release clears
 * it.
 */
package cn.pridalor.app.smartdevice.anr.view.device;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.ext.act.FragEx;

public class DeviceUpdateFrag2
    extends FragEx {

  /*** 静态变量 ***/
  private static DeviceUpdateFrag2 m_instance = null;

  /*** View ***/
  private View m_contentView;

  /*** 构造函数 ***/
  protected static DeviceUpdateFrag2 getInstance() {
    // Creates the fragment lazily; later calls return the same object until release sets the field
    // back to null.
    if (m_instance == null) {
      m_instance = new DeviceUpdateFrag2();
    } // end if

    return m_instance;
  } // end getInstance()

  /*** 析构函数 ***/
  public void release() {
    m_instance = null;
  } // end release()

  /*** 生命周期 ***/
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to container
    // itself.
    m_contentView = inflater.inflate(R.layout.device_update_frag2, container, false);

    final Toolbar toolbar = (Toolbar) m_contentView.findViewById(R.id.toolbar);
    // The casts below require the host activity to be DeviceUpdateAct, or a ClassCastException is
    // thrown.
    toolbar.setTitle("");
    ((DeviceUpdateAct) getActivity()).setSupportActionBar(toolbar);
    ((DeviceUpdateAct) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().onBackPressed();
      } // end onClick()
    });

    AppCompatTextView tv = (AppCompatTextView) m_contentView.findViewById(R.id.title);
    tv.setText(R.string.deviceUpdate_title);

    tv = (AppCompatTextView) m_contentView.findViewById(R.id.subtitle);
    tv.setText(((DeviceUpdateAct) getActivity()).m_devNode.getShowName());

    AppCompatButton btn = (AppCompatButton) m_contentView.findViewById(R.id.btn1);
    btn.setText(R.string.deviceUpdate_frag2_widget_ok);
    // The OK button does the same as the up arrow, so leaving this screen always goes through the
    // activity's onBackPressed.
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().onBackPressed();
      } // end onClick()
    });

    return m_contentView;
  } // end onCreateView()

} // end class DeviceUpdateFrag2
