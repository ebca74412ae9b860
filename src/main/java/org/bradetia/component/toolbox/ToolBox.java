package org.bradetia.component.toolbox;

public class ToolBox {

    public static class CalcTx {
    }

    public static class CalculationMethodsConfig {
    }

    public static class ContainerAccessor {
    }

    public static class ValueCalculationMode {
    }
}
