package com.alrilio.japi.packet.request;

import com.alrilio.japi.packet2.Packet;

/**
 * <p>
 * Request에 대한 프로토콜 정의를 명시하는 추상 클래스
 * </p>
 *
 */
public abstract class Request extends Packet {

}
