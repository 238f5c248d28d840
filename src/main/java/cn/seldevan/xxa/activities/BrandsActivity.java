/*
 * Lets the user choose a brand. The stored brand_id is read, the brand list is fetched through
 * TBrand, and a table row is built for each brand, with a check marker on the row whose id
 * matches. Tapping a row saves that id under brand_id and rebuilds the whole table so the marker
 * moves. The fetch callback, the row listeners and _refresh all share _brands and _brandId.
 */
package cn.seldevan.xxa.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.seldevan.lib.utils.Converter;
import cn.seldevan.lib.utils.KSettings;
import cn.seldevan.xxa.BaseActivity;
import cn.seldevan.xxa.R;
import cn.seldevan.xxa.api.TBrand;

import java.util.List;

public class BrandsActivity extends BaseActivity {
    /**
     * Set only by a successful fetch and null until then; _refresh is called only after it is set.
     */
    private List<TBrand> _brands;
    /**
     * Id of the selected brand. It defaults to 0 when nothing is saved, so no row is marked unless
     * some brand has id 0.
     */
    private int _brandId = 0;

    @Override
    public void onBefore() {
        display(R.layout.settings_brands);
    }

    @Override
    public void onLoad() {
        this._brandId = KSettings.defaultSettings().getInt("brand_id", 0);
        TBrand.getBrands(new TBrand.GetBrandsDelegate() {
            @Override
            public void doFinish(boolean success, List<TBrand> brands) {
                // On failure nothing is built and the table keeps whatever the layout holds.
                if (success) {
                    BrandsActivity.this._brands = brands;
                    BrandsActivity.this._refresh();
                }
            }
        });
    }

    private void _refresh() {
        TableLayout table = (TableLayout) findViewById(R.id.tableView);
        // Clearing first keeps each rebuild after a selection from stacking duplicate rows.
        table.removeAllViews();
        for (int i = 0; i < this._brands.size(); i++) {
            final TBrand brand = this._brands.get(i);
            TableRow row = new TableRow(this);
            RelativeLayout contentView = new RelativeLayout(this);
            TableRow.LayoutParams contentViewLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            contentView.setLayoutParams(contentViewLayoutParams);
            row.addView(contentView);
            ImageView background = new ImageView(this);
            background.setImageResource(R.drawable.settings_table_row_background_2x);
            // The background is fixed at 272 by 42 dp, converted to pixels, and FIT_XY stretches
            // the image to exactly that size.
            RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(Converter.dpToPx(272), Converter.dpToPx(42));
            background.setLayoutParams(backgroundLayoutParams);
            background.setScaleType(ImageView.ScaleType.FIT_XY);
            contentView.addView(background);
            TextView nameText = new TextView(this);
            nameText.setText(brand.getFirstLetter() + " " + brand.getName());
            RelativeLayout.LayoutParams nameLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            nameLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            nameLayoutParams.leftMargin = Converter.dpToPx(12);
            nameText.setLayoutParams(nameLayoutParams);
            nameText.setTextSize(15.0f);
            nameText.setTextColor(getResources().getColor(R.color.white));
            contentView.addView(nameText);
            // Mark the currently selected brand with a check marker
            if (this._brandId == brand.getId()) {
                ImageView indicator = new ImageView(this);
                RelativeLayout.LayoutParams indicatorLayoutParams = new RelativeLayout.LayoutParams(Converter.dpToPx(20), Converter.dpToPx(20));
                indicatorLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // The marker is pinned 12 dp in from the right and centred vertically, mirroring
                // the name's 12 dp left margin.
                indicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                indicatorLayoutParams.rightMargin = Converter.dpToPx(12);
                indicator.setLayoutParams(indicatorLayoutParams);
                indicator.setImageResource(R.drawable.common_check_marker_2x);
                indicator.setScaleType(ImageView.ScaleType.FIT_CENTER);
                contentView.addView(indicator);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Because brand is final, each listener keeps its own row's brand. The choice
                    // is stored, and the table is rebuilt from the cached list without another
                    // fetch.
                    BrandsActivity.this._brandId = brand.getId();
                    KSettings.defaultSettings().updateInt("brand_id", BrandsActivity.this._brandId);
                    BrandsActivity.this.toast("已成功保存");
                    BrandsActivity.this._refresh();
                }
            });
            table.addView(row);
        }
    }
}
