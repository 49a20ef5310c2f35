/*
 * One-argument callback bound to one state holder, with kind selecting the action. Kinds 0 and 1
 * forward text changes to the locations and root screens, and kind 2 wraps the state in a new
 * b0.f0_2. Kind 3 and the default treat the state's value as a function and call it with p1. Kinds
 * 4 to 6 store p1 as the new y_2 value.
 */
package app.fendenix.vpn.ui;

import b2.y_2;

import e5.a0_2;

import s0.a1_2;

/**
 * Function adapter whose action is selected by {@code kind}.
 */
public final class ValueCallback implements t5.c_2 {
    public final int kind;
    public final a1_2 state;

    @Override
    public final Object invoke(Object p1) {
        switch (kind) {
            case 0:
                return LocationsScreenKt.onQueryChanged(state, (String) p1);
            case 1:
                return RootScreenKt.onInputChanged(state, (String) p1);
            case 2:
                return new b0.f0_2(1, state);
            case 3:
                {
                    k1.a_2 offset = (k1.a_2) p1;
                    ((t5.c_2) state.getValue()).invoke(offset);
                    return a0_2.a;
                }
            case 4:
                state.setValue((y_2) p1);
                return a0_2.a;
            case 5:
                state.setValue((y_2) p1);
                return a0_2.a;
            case 6:
                state.setValue((y_2) p1);
                return a0_2.a;
            default:
                {
                    Float value = (Float) p1;
                    // The default returns the stored function's numeric result converted to float,
                    // e.g. an Integer 3 becomes 3.0f.
                    return ((Number) ((t5.c_2) state.getValue()).invoke(value)).floatValue();
                }
        }
    }

    public ValueCallback(a1_2 state, int kind) {
        this.kind = kind;
        this.state = state;
    }

}
