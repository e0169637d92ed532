/*
 * Runs a model's Execute as a Runnable, printing caught failures instead of propagating them.
 */
package com.galtebex.modeler;

import com.galtebex.model.Model;

class RunnableModel implements Runnable {

    Model               m_model;

    public RunnableModel(Model model) {
        m_model = model;
    }

    @Override
    public void run() {
        try {
            m_model.Execute();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (AssertionError ae) {
            ae.printStackTrace();
        }
        // Reached after Execute returns or throws a caught Exception or AssertionError.
        Modeler.m_thread = null;
    }
}
