package com.dortaria.backhome.teacher.event;

/**
 * 加入班级申请信息的变化
 *
 */
public class JoinClassEvent {
}
