/*
 * Holds the production preparation data of one assembly node as plain properties. Shrinkage
 * compensation is described along three directions, horizontal, transverse and vertical, and each
 * direction has four EvaluationResult values: excess, material insert, negative excess and
 * shrinkage, which makes twelve getter and setter pairs. The weld, welded joint and work plan
 * tables are lists, while item dependencies form a set.
 */
package org.bradetia.binding.erm;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Production preparation data of an assembly (shrinkage, sequences, joints).
 */
public interface AssemblyProductionPrepDescription extends ErmObject {
    /**
     * The assembly node these preparation data describe.
     */
    AssemblyNode getAssembly();

    void setAssembly(AssemblyNode assembly);

    /**
     * Each EvaluationResult carries its value as a KeyValue, so reading an amount takes
     * getResult() on the returned object.
     */
    EvaluationResult getHorizontalExcess();

    void setHorizontalExcess(EvaluationResult horizontalExcess);

    EvaluationResult getHorizontalMaterialInsert();

    void setHorizontalMaterialInsert(EvaluationResult horizontalMaterialInsert);

    EvaluationResult getHorizontalNegExcess();

    void setHorizontalNegExcess(EvaluationResult horizontalNegExcess);

    EvaluationResult getHorizontalShrinkage();

    void setHorizontalShrinkage(EvaluationResult horizontalShrinkage);

    EvaluationResult getTransverseExcess();

    void setTransverseExcess(EvaluationResult transverseExcess);

    EvaluationResult getTransverseMaterialInsert();

    void setTransverseMaterialInsert(EvaluationResult transverseMaterialInsert);

    EvaluationResult getTransverseNegExcess();

    void setTransverseNegExcess(EvaluationResult transverseNegExcess);

    EvaluationResult getTransverseShrinkage();

    void setTransverseShrinkage(EvaluationResult transverseShrinkage);

    EvaluationResult getVerticalExcess();

    void setVerticalExcess(EvaluationResult verticalExcess);

    EvaluationResult getVerticalMaterialInsert();

    void setVerticalMaterialInsert(EvaluationResult verticalMaterialInsert);

    EvaluationResult getVerticalNegExcess();

    void setVerticalNegExcess(EvaluationResult verticalNegExcess);

    EvaluationResult getVerticalShrinkage();

    void setVerticalShrinkage(EvaluationResult verticalShrinkage);

    Set<ItemDependency> getItemDependencies();

    void setItemDependencies(Set<ItemDependency> itemDependencies);

    List<Weld> getWeldTable();

    void setWeldTable(List<Weld> weldTable);

    List<WeldedJoint> getWeldedJointTable();

    void setWeldedJointTable(List<WeldedJoint> weldedJointTable);

    List<WorkPlanItem> getWorkPlanTable();

    /**
     * Accepts any Collection, while the getter returns a List; the weld and welded joint setters
     * take a List instead.
     */
    void setWorkPlanTable(Collection<WorkPlanItem> workPlanTable);
}
