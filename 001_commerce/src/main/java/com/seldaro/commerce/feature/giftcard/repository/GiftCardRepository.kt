package com.seldaro.commerce.feature.giftcard.repository

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.giftcard.model.GiftCard
import com.seldaro.core.feature.giftcard.model.GiftCardTransaction
import com.seldaro.core.feature.money.Money

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * In-memory repository holding gift card state. Does NOT make API calls.
 *
 * Injectable via Koin:
 * ```
 * GiftCardRepository.shared().updateGiftCards(cards)
 * ```
 */
class GiftCardRepository {

    private val _giftCards = MutableStateFlow<List<GiftCard>>(emptyList())
    val giftCards: StateFlow<List<GiftCard>> = _giftCards

    private val _selectedGiftCard = MutableStateFlow<GiftCard?>(null)
    val selectedGiftCard: StateFlow<GiftCard?> = _selectedGiftCard

    private val _transactions = MutableStateFlow<List<GiftCardTransaction>>(emptyList())
    val transactions: StateFlow<List<GiftCardTransaction>> = _transactions

    /**
     * Updates the list of active gift cards.
     */
    fun updateGiftCards(cards: List<GiftCard>) {
        // Replaces the list wholesale and leaves the selected card as it was, even if it is no
        // longer listed.
        _giftCards.value = cards
    }

    /**
     * Sets the selected/active gift card.
     */
    fun updateSelectedGiftCard(card: GiftCard?) {
        _selectedGiftCard.value = card
    }

    /**
     * Updates the transaction history for a gift card.
     */
    fun updateTransactions(transactions: List<GiftCardTransaction>) {
        _transactions.value = transactions
    }

    /**
     * Adds a gift card to the front of the local list.
     */
    fun addGiftCard(card: GiftCard) {
        // No duplicate check is made, so adding a card whose id is already listed leaves two
        // entries.
        _giftCards.value = listOf(card) + _giftCards.value
    }

    /**
     * Updates the balance of the gift card with the given id, including the selected card.
     */
    fun updateGiftCardBalance(cardId: String, newBalance: Money) {
        // preserveBase is given the original card so that what it carries over survives the copy.
        // An unknown id changes nothing.
        _giftCards.value = _giftCards.value.map { card ->
            if (card.id == cardId) card.copy(currentBalance = newBalance).preserveBase(card) else card
        }
        // The selected card lives in its own flow, so it is updated separately and even when it is
        // missing from the list.
        _selectedGiftCard.value?.let { selected ->
            if (selected.id == cardId) {
                _selectedGiftCard.value = selected.copy(currentBalance = newBalance).preserveBase(selected)
            }
        }
    }

    /**
     * Clears all cached gift card state.
     */
    fun clear() {
        // Resets all three flows to the same values they start with.
        _giftCards.value = emptyList()
        _selectedGiftCard.value = null
        _transactions.value = emptyList()
    }

    /**
     * Resolves an instance of [GiftCardRepository] via Koin.
     */
    companion object {
        /**
         * The instance comes from SeldaroKoin, not from this class's constructor.
         */
        fun shared(): GiftCardRepository = SeldaroKoin.get()
    }
}
