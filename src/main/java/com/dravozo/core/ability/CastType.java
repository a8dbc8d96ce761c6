package com.dravozo.core.ability;

/** How an ability is activated. */
public enum CastType {
    /** Fires immediately on key-down. */
    INSTANT,

    /** Key-down starts a charge, key-up releases it. */
    CHARGED,

    /** Holding the key is the ability. */
    HELD,

    /** Key-down switches on, key-down again switches off. */
    TOGGLE,

    /** Repeat presses advance a combo chain. */
    COMBO,

    /** Activating becomes a form switch, dispatched to
     *  {@link com.dravozo.core.form.FormManager#request} rather
     *  than running any ability of its own. */
    FORM_SWITCH,
}
