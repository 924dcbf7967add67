/*
 * A variable value for a code-block test whose value is the variant's method name, carrying the
 * test and variant ids too.
 */
package com.apptimize;

/**
 * The variant method a code-block test runs.
 */
class TestDefinition extends VariableValue {
    private final Long testId;
    private final Long variantId;

    TestDefinition(String testName, String methodName, boolean baseline, Long testId, Long variantId) {
        super(testName, methodName, baseline);
        this.testId = testId;
        this.variantId = variantId;
    }

    String getMethodName() {
        return (String) getValue();
    }
}
