// 苍穹平台(Cosmic)的替身：移动端表单插件基类。
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
