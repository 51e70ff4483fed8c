/*
 * Keeps referral state in three MutableStateFlows and exposes each through a read-only view. The
 * emit methods replace whole values, and clear restores the starting defaults.
 */
package com.seldaro.commerce.feature.referral.repository

import com.seldaro.core.feature.referral.model.Referral
import com.seldaro.core.feature.referral.model.ReferralProgram
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ReferralRepository : IReferralRepository {

    private val _programState = MutableStateFlow(ReferralProgram())
    /**
     * The getter returns the mutable flow typed as StateFlow, so callers see no emit method
     * through this property.
     */
    override val program: StateFlow<ReferralProgram> get() = _programState
    override suspend fun emitProgram(value: ReferralProgram) { _programState.emit(value) }

    private val _allPrograms = MutableStateFlow<List<ReferralProgram>>(mutableListOf())
    override val allPrograms: StateFlow<List<ReferralProgram>> get() = _allPrograms
    override suspend fun emitAllPrograms(value: List<ReferralProgram>) { _allPrograms.emit(value) }

    private val _allReferrals = MutableStateFlow<List<Referral>>(mutableListOf())
    override val allReferrals: StateFlow<List<Referral>> get() = _allReferrals
    override suspend fun emitAllReferrals(value: List<Referral>) { _allReferrals.emit(value) }

    /**
     * Assigning value needs no coroutine, unlike emit. StateFlow compares by equals, so clearing
     * an already empty list or default program notifies no collector.
     */
    fun clear() {
        _programState.value = ReferralProgram()
        _allPrograms.value = mutableListOf()
        _allReferrals.value = mutableListOf()
    }
}
