// Stand-in for the host platform's wizard container (kd.bos), written from its callers.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.WizardStepsListener;

public class Wizard extends Container {
    private List<StepsOption> stepsOptions = new ArrayList<>();
    private final List<WizardStepsListener> listeners = new ArrayList<>();

    public List<StepsOption> getStepsOptions() {
        return stepsOptions;
    }

    public void setStepsOptions(List<StepsOption> stepsOptions) {
        this.stepsOptions = stepsOptions;
    }

    public void setWizardStepsOptions(List<StepsOption> stepsOptions) {
        this.stepsOptions = stepsOptions;
    }

    public void setWizardCurrentStep(Map<String, Object> step) {
        show("current step", step);
    }

    /**
     * Listeners are stored but never notified in this stub, unlike the platform's wizard.
     */
    public void addWizardStepsListener(WizardStepsListener listener) {
        listeners.add(listener);
    }
}
