// Stand-in for the host platform's wizard step listener (kd.bos), written from its callers.
package kd.bos.form.control.events;

public interface WizardStepsListener {
    void update(StepEvent e);
}
