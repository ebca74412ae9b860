/*
 * Builds a Java 3D arrow of a given total length whose visible pieces are chosen at run time: a
 * head at one end, at the other end, at both ends, or a bare shaft. The constructor sets up a
 * Switch in child-mask mode, create adds six shaft and cone groups to it in a fixed order, and
 * setDirection turns the bits for those six indices on or off. The pieces are built along +Y from
 * 0 to length and then turned to lie along +Z, and none of them can be picked.
 */
package org.bradetia.component.generator.shape3d;

import com.sun.j3d.utils.geometry.Cone;
import com.sun.j3d.utils.geometry.Cylinder;

import java.util.BitSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

public class Arrow extends TransformGroup
{
	private static final Logger log = Logger.getLogger(Arrow.class);

   
	
	/**
	 * DIR_1 puts the head at the end at length, DIR_2 at the end at 0, BOTH at each end, NONE
	 * shows only the shaft.
	 */
	public enum DIRECTION	{	DIR_1, DIR_2, BOTH, NONE	};


	private DIRECTION direction;
	/**
	 * Bits 0 to 5 match the switch children in the order create adds them.
	 */
	private BitSet visibleNodes;
	private Switch switcher;
	
	
	
	public Arrow(float length	)
	{
	
		setCapability(ALLOW_TRANSFORM_WRITE);
		setPickable(false);

		visibleNodes=new BitSet();
		
		switcher=new Switch();
		switcher.setCapability(Switch.ALLOW_SWITCH_READ);
		switcher.setCapability(Switch.ALLOW_SWITCH_WRITE);
		switcher.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		// CHILD_MASK mode shows every child whose bit is set, so a shaft and heads can be visible
		// together; the mask is still empty here, so nothing shows until setDirection runs.
		switcher.setWhichChild(Switch.CHILD_MASK);
		switcher.setChildMask(visibleNodes);

		
		
		create(length);
		setDirection(DIRECTION.DIR_1);
	}
	
	private void create(float length	)
	{
		Material blue=new Material(     new Color3f(0.0f, 0.0f, 0.2f),
								        new Color3f(0.0f, 0.0f, 0.0f),
								        new Color3f(0.0f, 0.0f, 1.0f),
								        new Color3f(0.0f, 0.0f, 1.0f),
								        128.0f	);
		Material yellow=new Material(   new Color3f(0.4f, 0.4f, 0.0f),
							            new Color3f(0.0f, 0.0f, 0.0f),
							            new Color3f(1.5f, 1.5f, 0.0f),
							            new Color3f(1.5f, 1.5f, 0.0f),
							            128.0f	);
		Appearance arrow = new Appearance();
		arrow.setMaterial(yellow);

		Appearance axis = new Appearance();
		axis.setMaterial(blue);
		
		
		
		// For length 4: head length 1, head radius 0.3, base shaft 2, and the shafts get a third
		// of the head radius, here 0.1.
		float arrowLength=length/4.0f;
		float arrowRadius=arrowLength*0.3f;
		float cylinderLenght=length*0.5f;
		
		Cone dir1 = new Cone(arrowRadius, arrowLength, arrow);
		dir1.setPickable(false);

		Cone dir2 = new Cone(arrowRadius, arrowLength, arrow);
		dir2.setPickable(false);

		Cylinder cylinderDir1 = new Cylinder(arrowRadius/3, cylinderLenght+arrowLength, axis);
		cylinderDir1.setPickable(false);
		
		Cylinder cylinderDir2 = new Cylinder(arrowRadius/3, cylinderLenght+arrowLength, axis);
		cylinderDir2.setPickable(false);
		
		Cylinder cylinderNone = new Cylinder(arrowRadius/3, length, axis);
		cylinderNone.setPickable(false);

		Cylinder cylinderBoth = new Cylinder(arrowRadius/3, cylinderLenght, axis);
		cylinderBoth.setPickable(false);

		
		Transform3D trDir1 = new Transform3D();
		// Cones and cylinders are centred on the origin along Y, so for length 4 the head's centre
		// is at 3.5 and it spans 3 to 4 with its tip at 4.
		trDir1.setTranslation(new Vector3d(0.0, cylinderLenght+arrowLength+arrowLength/2.0, 0.0));
		
		Transform3D trDir2 = new Transform3D();
		// For length 4 this centre is 0.5; the half turn about X is applied before the
		// translation, so the tip points down to 0.
		trDir2.setTranslation(new Vector3d(0.0, arrowLength/2.0, 0.0));

		Transform3D trDir2Rot=new Transform3D();
		trDir2Rot.rotX(Math.PI);
		trDir2.mul(trDir2Rot);
		
		
		
		Transform3D trCylDir1=new Transform3D();
		// With length 4 the shafts span DIR_1 0 to 3, DIR_2 1 to 4, NONE 0 to 4 and BOTH 1 to 3,
		// so each one ends where its heads begin.
		trCylDir1.setTranslation(new Vector3d(0.0,  cylinderLenght/2.0+arrowLength/2.0 		, 0.0));
		Transform3D trCylDir2=new Transform3D();
		trCylDir2.setTranslation(new Vector3d(0.0,  cylinderLenght/2.0+arrowLength+arrowLength/2.0 	, 0.0));
		Transform3D trCylNone=new Transform3D();
		trCylNone.setTranslation(new Vector3d(0.0,  length/2.0, 0.0));
		Transform3D trCylBoth=new Transform3D();
		trCylBoth.setTranslation(new Vector3d(0.0,  cylinderLenght/2.0+arrowLength , 0.0));
			
		
		TransformGroup dir1TG=new TransformGroup(trDir1);
		dir1TG.addChild(dir1);
		TransformGroup dir2TG=new TransformGroup(trDir2);
		dir2TG.addChild(dir2);
		TransformGroup cylinderDir1TG=new TransformGroup(trCylDir1);
		cylinderDir1TG.addChild(cylinderDir1);
		TransformGroup cylinderDir2TG=new TransformGroup(trCylDir2);
		cylinderDir2TG.addChild(cylinderDir2);
		TransformGroup cylinderNoneTG=new TransformGroup(trCylNone);
		cylinderNoneTG.addChild(cylinderNone);
		TransformGroup cylinderBothTG=new TransformGroup(trCylBoth);
		cylinderBothTG.addChild(cylinderBoth);
		
		// The add order fixes the indices setDirection uses: 0 and 1 for the DIR_1 shaft and head,
		// 2 and 3 for DIR_2, 4 for the short BOTH shaft, 5 for the full NONE shaft.
		switcher.addChild(cylinderDir1TG);
		switcher.addChild(dir1TG);
		
		switcher.addChild(cylinderDir2TG);
		switcher.addChild(dir2TG);
		
		switcher.addChild(cylinderBothTG);
		switcher.addChild(cylinderNoneTG);

		
		Transform3D trans=new Transform3D();
		// Turns +Y onto +Z, so the arrow runs from the origin to length along Z.
		trans.rotX(Math.PI/2);
		TransformGroup tg=new TransformGroup(trans);
		
		tg.addChild(switcher);
		addChild(tg);
	}
		
	public DIRECTION getDirection()	{		return direction;	}

	/**
	 * Writes all six bits in every case, so no piece from an earlier direction stays visible. A
	 * null dir throws NullPointerException at the switch after the field has already been set.
	 */
	public void setDirection(DIRECTION dir)
	{
		direction=dir;
		
		switch(dir)
		{
			case DIR_1:
				visibleNodes.set(0);
				visibleNodes.set(1);
				
				visibleNodes.clear(2);
				visibleNodes.clear(3);

				visibleNodes.clear(4);
				visibleNodes.clear(5);
				switcher.setChildMask(visibleNodes);
				break;


			case DIR_2:
				visibleNodes.clear(0);
				visibleNodes.clear(1);
				
				visibleNodes.set(2);
				visibleNodes.set(3);
				
				visibleNodes.clear(4);
				visibleNodes.clear(5);
				switcher.setChildMask(visibleNodes);
				break;


				
			case BOTH:
				visibleNodes.clear(0);
				visibleNodes.set(1);
				
				visibleNodes.clear(2);
				visibleNodes.set(3);

				visibleNodes.set(4);
				visibleNodes.clear(5);
				switcher.setChildMask(visibleNodes);
				break;


			case NONE:
				visibleNodes.clear(0);
				visibleNodes.clear(1);
				
				visibleNodes.clear(2);
				visibleNodes.clear(3);

				visibleNodes.clear(4);
				visibleNodes.set(5);
				switcher.setChildMask(visibleNodes);
				break;

		}
	}
}
