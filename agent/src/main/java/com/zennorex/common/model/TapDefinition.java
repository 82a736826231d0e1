/*
 * Bean describing one tap. Jackson fills it through the implicit no-argument constructor and the
 * setters, so fields missing from the JSON keep the defaults declared below.
 */
package com.zennorex.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A tap: an expression evaluated at one processor, whose result is kept as a named attribute.
 * Target is INPUT, OUTPUT or BOTH (null means BOTH).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TapDefinition {

    private String tapId;
    private String processorId;
    private String attributeName;
    /**
     * Defaults to "simple" when the JSON gives no language.
     */
    private String language = "simple";
    private String expression;
    private String target;
    /**
     * Starts at 0. This class itself never compares versions.
     */
    private int version;
    /**
     * True by default, so a definition with no enabled field is active.
     */
    private boolean enabled = true;

    public String getTapId() { return tapId; }
    public void setTapId(String tapId) { this.tapId = tapId; }

    public String getProcessorId() { return processorId; }
    public void setProcessorId(String processorId) { this.processorId = processorId; }

    public String getAttributeName() { return attributeName; }
    public void setAttributeName(String attributeName) { this.attributeName = attributeName; }

    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }

    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }

    public String getTarget() { return target; }
    public void setTarget(String target) { this.target = target; }

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
