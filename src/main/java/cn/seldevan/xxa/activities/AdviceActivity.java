/*
 * Takes feedback typed on the advice screen, submits it through TAdvice, and reports the outcome
 * with alerts.
 */
package cn.seldevan.xxa.activities;

import android.view.View;
import android.widget.EditText;

import cn.seldevan.xxa.BaseActivity;
import cn.seldevan.xxa.R;
import cn.seldevan.xxa.api.TAdvice;

import kitchen.KActivity;

public class AdviceActivity extends BaseActivity {
    @Override
    public void onBefore() {
        display(R.layout.settings_advice);
    }

    public void doSubmit(View sender) {
        EditText descriptionField = (EditText) findViewById(R.id.descriptionField);
        String description = descriptionField.getText().toString().trim();
        // The text is trimmed first, so whitespace-only input counts as empty and gets a prompt
        // instead of a request.
        if (description.length() == 0) {
            alert("请输入您的建议", null);
        } else {
            TAdvice.createAdvice(description, new TAdvice.CreateAdviceDelegate() {
                @Override
                public void doFinish(boolean success) {
                    // On success the screen closes only when the thank-you alert's cancel callback
                    // fires; on failure it stays open with the text still in the field.
                    if (success) {
                        AdviceActivity.this.alert("感谢您的建议，我们会加倍努力！", new KActivity.AlertDelegate() {
                            @Override
                            public void onCancel() {
                                AdviceActivity.this.finish();
                            }
                        });
                    } else {
                        AdviceActivity.this.alert("抱歉，由于网络问题，建议发送失败，请稍后再试", null);
                    }
                }
            });
        }
    }
}
