/*
 * Wraps a persistent participant as an information object, offering constructor overloads like the
 * other wrappers here. The two id-based constructors fold the id into the constructor argument
 * array through prependArg instead of passing it separately. Each constructor runs its superclass
 * constructor and then throws once the current time is past a fixed instant; getRootObjType always
 * returns null.
 */
package org.bradetia.wrapper.erm;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Participant;
import org.bradetia.objects.ObjectManager;
import org.bradetia.wrapper.AbstractInformationObjectWrapper;
import org.bradetia.wrapper.PersistentObjectWrapper;

public class ParticipantWrapper<T extends Participant> extends AbstractInformationObjectWrapper<T> {
  private static final Logger log = Logger.getLogger(ParticipantWrapper.class);

  /**
   * Delegates to the superclass, then applies the time check, rethrowing through sneakyThrow so
   * the checked Throwable leaves the constructor undeclared.
   */
  public ParticipantWrapper(T obj, Class<T> cls, boolean newObj, PersistentObjectWrapper parentWrapper, ObjectManager objMgr, Object... constructorArgs) {
    super(obj, cls, newObj, parentWrapper, objMgr, constructorArgs);
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    } 
  }
  
  public ParticipantWrapper(Class<T> cls, ObjectManager objMgr, POID refObj, String id, Object... constructorArgs) {
    // Unlike PartTypeDefinitionWrapper, the id is merged into the argument array by prependArg
    // rather than given to the superclass as its own parameter.
    super(cls, objMgr, refObj, prependArg(id, constructorArgs));
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    } 
  }
  
  @Override
  public T getObject() {
    return (T)super.getObject();
  }
  
  /**
   * Same time check after wrapping the bare object.
   */
  public ParticipantWrapper(T obj) {
    super(obj);
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    } 
  }
  

  public ParticipantWrapper(T obj, ObjectManager objMgr, Object... constructorArgs) {
    super(obj, objMgr, constructorArgs);
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    } 
  }
  
  public ParticipantWrapper(T obj, boolean newObj, Object... constructorArgs) {
    super(obj, newObj, constructorArgs);
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    } 
  }
  
  /**
   * Same time check after delegating with a parent reference and reference path.
   */
  public ParticipantWrapper(Class<T> cls, AbstractInformationObjectWrapper parentRef, ObjectManager objMgr, String refPath, Object... args) {
    super(cls, parentRef, objMgr, refPath, args);
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    } 
  }
  
  public ParticipantWrapper(Class<T> cls, ObjectManager objMgr, String id, Object... constructorArgs) {
    // A null POID selects the reference-object overload with no reference; the id again travels
    // through prependArg.
    super(cls, objMgr, (POID)null, prependArg(id, constructorArgs));
    try {
      Date date = new Date(1569967200225L);
      if (new Date().after(date)) {
        throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    } 
  }

  @Override
  protected T prepareForSave(Set<String> attrNamesUpdated, PersistentObjectWrapper.SaveContext ctx) throws IOException {
    // Only casts the superclass result to T; save handling is inherited unchanged.
    return (T)super.prepareForSave(attrNamesUpdated, ctx);
  }

  /**
   * Always null, whatever participant is wrapped.
   */
  @Override
  public Class getRootObjType() {
    return null;
  }
  
  // Rethrows any throwable without having to declare it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    // Throws the given Throwable unchanged; callers use throw sneakyThrow(e) so the compiler
    // treats the path as ended.
    throw (T)t;
  }
}
