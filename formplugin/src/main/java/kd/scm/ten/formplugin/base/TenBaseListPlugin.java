package kd.scm.ten.formplugin.base;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 投标应用列表插件基类
 */
public class TenBaseListPlugin extends AbstractListPlugin {
}
