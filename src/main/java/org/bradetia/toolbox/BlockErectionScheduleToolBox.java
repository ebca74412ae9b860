/*
 * Derives schedule figures for a block from its process tree, walking two levels: the block's
 * sub-activities, each treated as a ProcessWrapper, and each one's child activities. Two methods
 * fold the planned start or end dates of every process instance found at both levels into a single
 * earliest start or latest finish. The third groups planned start/end pairs by assembly node and
 * production level. It finds those keys in attribute lists filtered by type through
 * CollectionsHelper.filterERM.
 */
package org.bradetia.toolbox;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.AssemblyLevelDefinition;
import org.bradetia.binding.erm.AssemblyNode;
import org.bradetia.binding.erm.Process;
import org.bradetia.binding.erm.ProductionTypeDefinition;
import org.bradetia.component.parser.schema.ObjectFactory;
import org.bradetia.component.toolbox.ToolBox;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.ParameterContext;
import org.bradetia.wrapper.ObjectEvent;
import org.bradetia.wrapper.erm.ActivityTemplateWrapper;
import org.bradetia.wrapper.erm.ActivityWrapper;
import org.bradetia.wrapper.erm.ProcessInstanceWrapper;
import org.bradetia.wrapper.erm.ProcessWrapper;

public class BlockErectionScheduleToolBox extends ToolBox {


  private static final Logger logger = Logger.getLogger(BlockErectionScheduleToolBox.class);


  public static final String BLOCK_ERECTION_SCHEDULE = "";

  public BlockErectionScheduleToolBox() {
    // Refuses to run once the licence has expired
    try {
      Date expiry = new Date(1569967200225L);
      if (new Date().after(expiry)) {
        throw new Throwable(ObjectEvent.decodeString(""));
      }
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }

  @SuppressWarnings("unchecked")
  private POID<ProductionTypeDefinition> findProductionTypePoid(ProcessWrapper processWrapper) {
    List<POID<ProductionTypeDefinition>> typeList = CollectionsHelper.filterERM((List<POID>) processWrapper.getAttributeValue(ObjectFactory.decodeText("")), ProductionTypeDefinition.class);
    if (CollectionsHelper.isNotEmpty(typeList)) {
      return typeList.get(0);
    }
    return null;
  }

  public Calendar getBlockErectionScheduleEarliestStartDate(Process block, ParameterContext context) {

    ProcessWrapper<Process> blockWrapper = new ProcessWrapper<>(block);
    // Each sub-activity is cast to ProcessWrapper, so a wrapper of another kind fails with
    // ClassCastException.
    Set<? extends ActivityTemplateWrapper> yardShopActivities = blockWrapper.getActivityWrappers();
    Calendar result = null;
    if (CollectionsHelper.isNotEmpty(yardShopActivities)) {
      for (ActivityTemplateWrapper activityTemplateWrapper : yardShopActivities)  {
        ProcessWrapper subProcessWrapper = (ProcessWrapper) activityTemplateWrapper;
        // First fold covers the sub-process's own instances: planned starts at t=5, t=2 and one
        // missing leave result at t=2.
        Set<ProcessInstanceWrapper> startProcessInstanceWrappers = subProcessWrapper.getProcessInstanceWrappers();

        if (CollectionsHelper.isNotEmpty(startProcessInstanceWrappers)) {
          for (ProcessInstanceWrapper processInstanceWrapper : startProcessInstanceWrappers)  {
            Calendar initialDate = processInstanceWrapper.getPlannedStartDateAsCalendar();
            if (null == result && null != initialDate) {
              // A fresh GregorianCalendar holds the minimum so later setTime calls never modify a
              // calendar owned by an instance wrapper; only the instant is copied, in the default
              // time zone.
              result = new GregorianCalendar();
              result.setTime(initialDate.getTime());
            } else if (null != result && null != initialDate) {
              if (initialDate.before(result)) {
                result.setTime(initialDate.getTime());
              }
            }
          }
        }

        // Second fold covers child activities' instances; despite the variable name their planned
        // start is compared, so a child starting before every sub-process becomes the result.
        Set<ActivityWrapper> referenceActivities = subProcessWrapper.getActivityWrappers();
        if (CollectionsHelper.isNotEmpty(referenceActivities)) {
          for (ActivityWrapper activityWrapper : referenceActivities)  {
            Set<ProcessInstanceWrapper> endActivityInstanceWrappers = ((ProcessWrapper) activityWrapper).getProcessInstanceWrappers();
            if (CollectionsHelper.isNotEmpty(endActivityInstanceWrappers)) {
              for (ProcessInstanceWrapper activityInstanceWrapper : endActivityInstanceWrappers)  {
                Calendar childEndDate = activityInstanceWrapper.getPlannedStartDateAsCalendar();
                if (null == result && null != childEndDate) {
                  result = new GregorianCalendar();
                  result.setTime(childEndDate.getTime());
                } else if (null != result && null != childEndDate) {
                  if (childEndDate.before(result)) {
                    result.setTime(childEndDate.getTime());
                  }
                }
              }
            }
          }
        }


      }
    }

    // null when no planned start exists at either level, including a block with no sub-activities.
    return result;
  }

  public Calendar getBlockErectionScheduleLatestFinishDate(Process block, ParameterContext context) {

    ProcessWrapper<Process> blockWrapper = new ProcessWrapper<>(block);
    // Same two-level walk as the earliest-start method, but over planned end dates, keeping the
    // largest with after().
    Set<? extends ActivityTemplateWrapper> subActivities = blockWrapper.getActivityWrappers();
    Calendar result = null;
    if (CollectionsHelper.isNotEmpty(subActivities)) {
      for (ActivityTemplateWrapper activityTemplateWrapper : subActivities)  {
        ProcessWrapper subProcessWrapper = (ProcessWrapper) activityTemplateWrapper;
        Set<ProcessInstanceWrapper> startProcessInstanceWrappers = subProcessWrapper.getProcessInstanceWrappers();

        if (CollectionsHelper.isNotEmpty(startProcessInstanceWrappers)) {
          for (ProcessInstanceWrapper processInstanceWrapper : startProcessInstanceWrappers)  {
            Calendar initialDate = processInstanceWrapper.getPlannedEndDateAsCalendar();
            // Later end dates replace the copy only when strictly later, so ends at t=3, t=9 and
            // t=7 leave t=9.
            if (null == result && null != initialDate) {
              result = new GregorianCalendar();
              result.setTime(initialDate.getTime());
            } else if (null != result && null != initialDate) {
              if (initialDate.after(result)) {
                result.setTime(initialDate.getTime());
              }
            }
          }
        }

        Set<ActivityWrapper> referenceActivities = subProcessWrapper.getActivityWrappers();
        if (CollectionsHelper.isNotEmpty(referenceActivities)) {
          for (ActivityWrapper activityWrapper : referenceActivities)  {
            Set<ProcessInstanceWrapper> endActivityInstanceWrappers = ((ProcessWrapper) activityWrapper).getProcessInstanceWrappers();
            if (CollectionsHelper.isNotEmpty(endActivityInstanceWrappers)) {
              for (ProcessInstanceWrapper activityInstanceWrapper : endActivityInstanceWrappers)  {
                Calendar endDate = activityInstanceWrapper.getPlannedEndDateAsCalendar();
                if (null == result && null != endDate) {
                  result = new GregorianCalendar();
                  result.setTime(endDate.getTime());
                } else if (null != result && null != endDate) {
                  if (endDate.after(result)) {
                    result.setTime(endDate.getTime());
                  }
                }
              }
            }
          }
        }


      }
    }

    // null when no instance at either level has a planned end date.
    return result;
  }


  /**
   * Returns assembly node key to (production level key to {plannedStart, plannedEnd}); either
   * array element may be null when the instance lacks that date.
   */
  public Map<POID<AssemblyNode>, Map<POID<AssemblyLevelDefinition>, Calendar[]>> getPlannedStartEndDatesByProductionLevel(Process navalScheduleProcess, ParameterContext context) {

    Map<POID<AssemblyNode>, Map<POID<AssemblyLevelDefinition>, Calendar[]>> assemblyNodeMap = new HashMap<>();

    ProcessWrapper<Process> blockWrapper = new ProcessWrapper<>(navalScheduleProcess);
    Set<? extends ActivityTemplateWrapper> subActivities = blockWrapper.getActivityWrappers();

    if (CollectionsHelper.isNotEmpty(subActivities)) {
      for (ActivityTemplateWrapper activityTemplateWrapper : subActivities)  {
        // A new inner map per sub-activity; it is put into the outer map before being filled, so
        // the entries added below show through.
        Map<POID<AssemblyLevelDefinition>, Calendar[]> asmProductionLevelMap = new HashMap<>();

        ProcessWrapper subProcessWrapper = (ProcessWrapper) activityTemplateWrapper;
        List<POID<AssemblyNode>> assemblyNodeList = CollectionsHelper.filterERM((List<POID>) subProcessWrapper.getAttributeValue(ObjectFactory.decodeText("")), AssemblyNode.class);
        POID<ProductionTypeDefinition> productionType = findProductionTypePoid(subProcessWrapper);
        // A sub-activity with no AssemblyNode POID contributes nothing, not even its child levels.
        if (CollectionsHelper.isNullOrEmpty(assemblyNodeList)) {
          continue;
        }
        // Keyed by the first node's maskVKey(); a later sub-activity yielding an equal key
        // replaces this map.
        assemblyNodeMap.put(assemblyNodeList.get(0).maskVKey(), asmProductionLevelMap);


        Set<ProcessInstanceWrapper> startProcessInstanceWrappers = subProcessWrapper.getProcessInstanceWrappers();

        // A missing production type skips only the sub-process's own dates; its child activities
        // are still read below.
        if (productionType != null && CollectionsHelper.isNotEmpty(startProcessInstanceWrappers)) {
          for (ProcessInstanceWrapper processInstanceWrapper : startProcessInstanceWrappers)  {

            Calendar initialDate = processInstanceWrapper.getPlannedStartDateAsCalendar();
            Calendar endDate = processInstanceWrapper.getPlannedEndDateAsCalendar();
            Calendar[] pDates = new Calendar[]{initialDate, endDate};
            // Every instance writes the same key, so with several instances the one iterated last
            // wins, and the set's order decides which.
            asmProductionLevelMap.put((POID) productionType.maskVKey(), pDates);
          }
        }

        Set<ActivityWrapper> referenceActivities = subProcessWrapper.getActivityWrappers();
        if (CollectionsHelper.isNotEmpty(referenceActivities)) {
          for (ActivityWrapper activityWrapper : referenceActivities)  {
            ProcessWrapper activityWrapperProcessWrapper = (ProcessWrapper) activityWrapper;

            POID<ProductionTypeDefinition> productionTypeLevel = findProductionTypePoid(activityWrapperProcessWrapper);

            // Only children whose production type is an AssemblyLevelDefinition are recorded,
            // keyed by that POID as returned rather than via maskVKey(); such an entry replaces
            // the sub-process's own pair when the keys are equal.
            if (productionTypeLevel != null && productionTypeLevel.isA(AssemblyLevelDefinition.class)) {
              Set<ProcessInstanceWrapper> plannedDatesInstanceWrappers = activityWrapperProcessWrapper.getProcessInstanceWrappers();
              if (CollectionsHelper.isNotEmpty(plannedDatesInstanceWrappers)) {
                for (ProcessInstanceWrapper processInstanceWrapper : plannedDatesInstanceWrappers)  {
                  Calendar plannedStartDate = processInstanceWrapper.getPlannedStartDateAsCalendar();
                  Calendar plannedFinishDate = processInstanceWrapper.getPlannedEndDateAsCalendar();
                  Calendar[] pDates = new Calendar[]{plannedStartDate, plannedFinishDate};
                  asmProductionLevelMap.put((POID) productionTypeLevel, pDates);
                }
              }
            }
          }
        }

      }
    }

    return assemblyNodeMap;
  }

  /**
   * The erased generic cast lets the constructor's Throwable escape unchecked and undeclared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
