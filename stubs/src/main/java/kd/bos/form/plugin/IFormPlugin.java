// 苍穹平台(Cosmic)的替身：表单插件。
package kd.bos.form.plugin;

public interface IFormPlugin {
}
