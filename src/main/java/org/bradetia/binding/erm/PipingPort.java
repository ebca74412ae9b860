/*
 * Declares the data of one connection port of pipe equipment: where and in which direction it
 * connects, which way fluid flows, and its flange, hub, ring and weld dimensions, each length as a
 * LengthMeasure.
 */
package org.bradetia.binding.erm;

/**
 * A port of pipe equipment: connection point and direction, flow direction and the connection
 * dimensions.
 */
public interface PipingPort extends InformationObject {

    void setDesignation(String designation);

    /**
     * The connect point's coordinates are read through Point.getX, getY and getZ, which give null
     * when its value array is missing or too short.
     */
    void setConnectPoint(Point connectPoint);

    void setConnectDirection(Vector connectDirection);

    void setFlowDir(PortFlowDirection flowDir);

    void setDepth(LengthMeasure depth);

    void setDiameter(LengthMeasure diameter);

    void setEngagement(LengthMeasure engagement);

    void setFaceFinish(String faceFinish);

    void setFlangeInsideDiameter(LengthMeasure flangeInsideDiameter);

    void setFlangeOutsideDiameter(LengthMeasure flangeOutsideDiameter);

    void setFlangeThickness(LengthMeasure flangeThickness);

    void setHubInsideDiameter(LengthMeasure hubInsideDiameter);

    void setHubLength(LengthMeasure hubLength);

    void setHubOutsideDiameter(LengthMeasure hubOutsideDiameter);

    void setPreparation(String preparation);

    void setRaisedFaceDiameter(LengthMeasure raisedFaceDiameter);

    void setRaisedFaceHeight(LengthMeasure raisedFaceHeight);

    void setRingBottomRadius(LengthMeasure ringBottomRadius);

    void setRingDiameter(LengthMeasure ringDiameter);

    void setRingWidth(LengthMeasure ringWidth);

    void setRootGap(LengthMeasure rootGap);

    /**
     * The parameter set is the only port attribute this interface lets callers read back; the
     * others have setters alone.
     */
    ParameterSet getParameters();

    void setParameters(ParameterSet parameters);
}
