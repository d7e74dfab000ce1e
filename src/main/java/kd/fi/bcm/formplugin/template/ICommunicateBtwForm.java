package kd.fi.bcm.formplugin.template;

/**
 * A form plugin that a child form tells when it has left settings for it in its form parameters;
 * it reads and applies them and says whether it did.
 */
public interface ICommunicateBtwForm {

    boolean communicateMsg();
}
