// Stand-in for the host platform's kd.bos API: the metadata of a flex panel.
package kd.bos.metadata.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class FlexPanelAp extends ControlAp {

    private LocaleString width;
    private String backColor;

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
