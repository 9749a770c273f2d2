/*
 * Shows the outcome of a device binding attempt. A static flag, set through the getInstance
 * overloads, picks a success or failure message each time the view is built. The only button hands
 * control back to the host activity's back handling. One shared instance lives in a static field
 * until release clears it.
 */
package cn.pridalor.app.smartdevice.anr.view.bind;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.ext.act.FragEx;

public class BindDeviceFrag3 extends FragEx {
    private static boolean m_bBindRet = false;

    private static BindDeviceFrag3 m_instance;

    /**
     * Stores the flag before returning the instance, so the flag applies to whichever view is
     * built next. A view that already exists keeps its old text. The instance is created only on
     * first use.
     */
    public static BindDeviceFrag3 getInstance(boolean bBindRet) {
        m_bBindRet = bBindRet;
        if (m_instance == null)
            m_instance = new BindDeviceFrag3();
        return m_instance;
    }

    /**
     * Resets the flag to false only when no instance exists yet. Otherwise the flag from the last
     * getInstance(boolean) call is kept.
     */
    public static BindDeviceFrag3 getInstance() {
        if (m_instance == null)
            getInstance(false);
        return m_instance;
    }

    public void release() {
        // Only the instance reference is cleared; the static result flag keeps its value for the
        // next instance.
        m_instance = null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.binddevice_frag3, parent, false);

        AppCompatTextView tv1 = (AppCompatTextView) view.findViewById(R.id.tv1);
        if (m_bBindRet)
            tv1.setText(R.string.bindDevice_frag3_widget_resultSuccess);
        else
            tv1.setText(R.string.bindDevice_frag3_widget_resultFailure);

        AppCompatButton btn1 = (AppCompatButton) view.findViewById(R.id.btn1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the result page by going through the host activity's back handling
                // instead of finishing the activity directly.
                getActivity().onBackPressed();
            }
        });

        return view;
    }
}
