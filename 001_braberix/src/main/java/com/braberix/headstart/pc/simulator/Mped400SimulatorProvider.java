package com.braberix.headstart.pc.simulator;

public class Mped400SimulatorProvider {

    public Mped400SimulatorProvider() {
        throw new UnsupportedOperationException();
    }
}
